// Stand-in for the text-reader library's TxtConfig, which no registry here serves: a small working
// replacement written from the app's calls. It keeps the page-mode setting.
package com.bifan.txtreaderlib.main

import android.content.Context

object TxtConfig {
    private const val PREF_NAME = "TxtConfig"
    private const val KEY_VERTICAL_PAGE_MODE = "isOnVerticalPageMode"

    fun saveIsOnVerticalPageMode(context: Context, isOnVerticalPageMode: Boolean) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_VERTICAL_PAGE_MODE, isOnVerticalPageMode).apply()
    }
}
