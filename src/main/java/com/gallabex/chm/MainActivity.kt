/*
 * Shows the activity_main layout, whose navigation host the tests find by
 * nav_host_fragment_activity_main and navigate through.
 */
package com.gallabex.chm

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The app's start: hosts the NavHostFragment whose graph opens on the dashboard. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
