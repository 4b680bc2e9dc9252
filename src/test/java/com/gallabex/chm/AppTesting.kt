package com.gallabex.chm

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The app as it starts, and a wait for work that runs on Dispatchers.IO and then on Main. */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.navHost(): NavHostFragment =
    supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main) as NavHostFragment

fun MainActivity.shownFragment(): Fragment = navHost().childFragmentManager.primaryNavigationFragment!!

fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}
