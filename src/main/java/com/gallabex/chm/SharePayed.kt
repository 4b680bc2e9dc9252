/*
 * Reads and writes strings in the private SharedPreferences file SharePayed. putString saves with
 * apply, so the write reaches disk later, but getString sees it at once.
 */
package com.gallabex.chm

import android.content.Context

/** The stored pay status ("payed" = "1" once the pay-status server said so). */
object SharePayed {
    private const val PREF_NAME = "SharePayed"

    fun getString(key: String, context: Context): String? =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, null)

    fun putString(key: String, value: String, context: Context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
