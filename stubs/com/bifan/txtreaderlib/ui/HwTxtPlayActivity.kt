// Stand-in for the text-reader library's reading screen, which no registry here serves: a small
// working replacement written from the app's calls. It shows the whole text of the file it is given.
package com.bifan.txtreaderlib.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import java.io.File

class HwTxtPlayActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val textView = TextView(this)
        textView.setPadding(32, 32, 32, 32)
        textView.text = File(intent.getStringExtra(EXTRA_FILE_PATH) ?: "").readText()
        setContentView(ScrollView(this).apply { addView(textView) })
    }

    companion object {
        private const val EXTRA_FILE_PATH = "FilePath"

        fun loadTxtFile(context: Context, path: String) {
            context.startActivity(Intent(context, HwTxtPlayActivity::class.java).putExtra(EXTRA_FILE_PATH, path))
        }
    }
}
