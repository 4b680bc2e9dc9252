/*
 * Checks that a freshly set-up MainActivity opens on DashboardFragment, and that the dashboard's
 * card1 is actually shown rather than only present in the layout.
 */
package com.gallabex.chm

import com.gallabex.chm.page2.DashboardFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityOpensOnTheDashboard() {
        val activity = startApp()
        assertTrue(activity.shownFragment() is DashboardFragment)
        assertTrue(activity.findViewById<android.view.View>(R.id.card1).isShown)
    }
}
