/*
 * Helpers for Robolectric tests that drive MainActivity through its navigation host. They click
 * views, read the current destination and the shown fragment, read private fragment fields, and
 * poll with waitUntil for work that finishes later. Every helper that acts drains the main looper
 * afterwards, so posted work runs before the next assertion.
 */
package com.gallabex.chm

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The app as it starts, and a wait for work that runs on Dispatchers.IO and then on Main. */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.navHost(): NavHostFragment =
    supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main) as NavHostFragment

/**
 * The nav host marks the fragment of its current destination as the primary navigation fragment,
 * so this is the screen now shown.
 */
fun MainActivity.shownFragment(): Fragment = navHost().childFragmentManager.primaryNavigationFragment!!

fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun MainActivity.destination() = navHost().navController.currentDestination!!.id

/** The rows of a topic list, once its book is loaded. */
fun MainActivity.topicRows(listId: Int): List<TextView> {
    val list = findViewById<RecyclerView>(listId)
    // Rows appear only after the book loads, so the test polls rather than reading the list at
    // once.
    waitUntil("the topics") { list.childCount > 0 }
    return (0 until list.childCount).map { list.getChildAt(it) as TextView }
}

/** A private field of a fragment, such as the file that a topic list has loaded. */
fun Fragment.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/**
 * Taps the topic row with that title once the shown list has its file: a list shows its topics a
 * moment before it sets currentChmFilePath.
 */
fun MainActivity.tapTopic(listId: Int, title: String) {
    val list = shownFragment()
    waitUntil("the book") { list.field("currentChmFilePath") != null }
    topicRows(listId).single { it.text == title }.performClick()
    idle()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Each round drains the main looper before testing the condition, so results posted from other
 * threads get delivered. After ten seconds the check fails and names what was awaited.
 */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}
