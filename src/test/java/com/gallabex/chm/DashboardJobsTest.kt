/*
 * Robolectric tests for the dashboard's cards: built-in books, the pay-status request, picked CHM
 * and text files, and exporting a CHM as a zip. pick stands in for a file manager and answers the
 * chooser that a card click started, using either a file URI or a content URI served by Documents.
 * Robolectric starts each test with empty preferences, so free tries and the pay flag begin unset
 * unless a test stores them.
 */
package com.gallabex.chm

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import com.bifan.txtreaderlib.ui.HwTxtPlayActivity
import com.gallabex.chm.page2.DashboardFragment
import java.io.File
import java.util.zip.ZipFile
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** A file manager's document provider: its URIs end in an id, and a query gives the file's name. */
class Documents : ContentProvider() {
    override fun onCreate() = true
    /**
     * Whatever the URI, the cursor has one row whose display name is the picked file's name;
     * picked must be set before any query.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(picked!!.name)) }
    /**
     * Opens the picked file read-only, whatever URI is asked for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /**
         * Held in the companion so pick can set the file before the provider is queried.
         */
        var picked: File? = null
    }
}

@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest {
    private lateinit var activity: MainActivity

    private fun click(id: Int) = activity.click(id)

    private fun destination() = activity.destination()

    /**
     * A file as a file manager would hand it on, picked in the chooser that the dashboard started;
     * as a document, its URI ends in an id and only the provider knows its name.
     */
    private fun pick(name: String, content: ByteArray, asDocument: Boolean = false) {
        // Writes the content to a real file, so both a file URI and Documents.openFile have bytes
        // to read.
        val file = File(activity.getExternalFilesDir(null), name).apply { writeBytes(content) }
        // Takes the intent that the last card click started for a result; pick must follow a click
        // that starts a chooser, or the assertion fails.
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertNotNull("no file chooser started", chooser)
        Documents.picked = file
        val uri = if (asDocument) {
            // Registers Documents under the authority documents, which the URI below names.
            Robolectric.setupContentProvider(Documents::class.java, "documents")
            Uri.parse("content://documents/document/42")
        } else Uri.fromFile(file)
        // Answers the chooser with RESULT_OK and the URI as data, as a file manager would; idle
        // lets the dashboard handle the result.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    private fun asset(name: String) = activity.assets.open(name).use { it.readBytes() }

    private fun shownTopics() = activity.topicRows(R.id.topicsRecyclerView).map { it.text.toString() }

    /**
     * Answers the app's pay-status request; it is closed after each test so port 80 is free for
     * the next one.
     */
    private val payServer = MockWebServer()

    @After
    fun stopPayServer() = payServer.close()

    /** Starts the app while a local server answers the pay-status request with body. */
    private fun startWithPayServer(body: String): DashboardFragment {
        payServer.enqueue(MockResponse.Builder().body(body).build())
        // Started on port 80 after the response is queued, so the first request the app makes at
        // start receives body.
        payServer.start(80)
        activity = startApp()
        return activity.shownFragment() as DashboardFragment
    }

    @Test
    fun payStatusFromTheServerMakesTheAppPaid() {
        val dashboard = startWithPayServer("""{"status":"payed"}""")
        waitUntil("the pay status") { dashboard.payed }
        // A payed status sets the dashboard's payed flag and stores "1" under the key payed.
        assertEquals("1", SharePayed.getString("payed", activity))
        click(R.id.card4)
        pick("notes.txt", "text".toByteArray())
        // When paid, a non-CHM pick gets a different toast from the unpaid rejection checked in
        // openChmFileRejectsOtherFiles.
        assertEquals("标准的chm格式的文件才能完美解析", ShadowToast.getTextOfLatestToast())
        // Paid: the free try is left unused.
        assertFalse(activity.getSharedPreferences("UsagePreferences", Context.MODE_PRIVATE).contains("Card4Tried"))
    }

    @Test
    fun anotherPayStatusReadsTheStoredValue() {
        // The "1" is stored before start, so even an unpaid answer from the server leaves payed
        // true; shen is expected to stay false.
        SharePayed.putString("payed", "1", RuntimeEnvironment.getApplication())
        val dashboard = startWithPayServer("""{"status":"unpaid"}""")
        waitUntil("the pay status") { dashboard.payed }
        assertFalse(dashboard.shen)
    }

    @Test
    fun settingsButtonOpensSettings() {
        activity = startApp()
        click(R.id.button_setting)
        assertEquals(R.id.settingFragment, destination())
    }

    @Test
    fun builtInBooksShowTheirLeafTopics() {
        activity = startApp()
        // Each built-in card maps to the leaf titles that its book's topic list must show, in
        // order.
        val books = mapOf(
            R.id.card1 to listOf("Introduction", "Styles and Images", "Reading Topics"),
            R.id.card2 to listOf("简介", "一般信息", "常见问题"),
            R.id.card3 to listOf("Welcome", "Getting Started", "Saving as PDF", "Fault Reports")
        )
        for ((card, titles) in books) {
            click(card)
            assertEquals(titles, shownTopics())
            // Popping returns to the dashboard for the next card; the wait covers the fragment
            // swap finishing on the main looper.
            activity.navHost().navController.popBackStack()
            waitUntil("the dashboard") { activity.shownFragment() is DashboardFragment }
        }
    }

    @Test
    fun openChmFileUsesTheFreeTryThenAsksToPay() {
        activity = startApp()
        click(R.id.card4)
        // Picked as a document, the name manual.chm is known only to Documents.query, so the test
        // passes only when the dashboard reads the name through the provider.
        pick("manual.chm", asset("test11.chm"), asDocument = true)
        // The free try opens the book on the topic list.
        assertEquals(R.id.navigation_home, destination())
        assertEquals(listOf("Welcome", "Getting Started", "Saving as PDF", "Fault Reports"), shownTopics())
        activity.navHost().navController.popBackStack()
        waitUntil("the dashboard") { activity.shownFragment() is DashboardFragment }
        click(R.id.card4)
        // The try is used up: the second card4 click goes to the pay screen.
        assertEquals(R.id.payFragment, destination())
    }

    @Test
    fun openChmFileRejectsOtherFiles() {
        activity = startApp()
        click(R.id.card4)
        pick("notes.txt", "text".toByteArray())
        assertEquals("选择的文件不是CHM格式", ShadowToast.getTextOfLatestToast())
        // When unpaid, a non-CHM file is refused with a toast, and the app stays on the dashboard.
        assertEquals(R.id.navigation_dashboard, destination())
    }

    @Test
    fun openTxtFileShowsItsText() {
        activity = startApp()
        click(R.id.cardOpenTxtEpub)
        pick("story.txt", "从前有座山。".toByteArray())
        val started = shadowOf(activity).nextStartedActivity
        // The picked text goes to HwTxtPlayActivity. Building that activity from the started
        // intent and reading the TextView inside its content's ScrollView shows the file's text.
        assertEquals(HwTxtPlayActivity::class.java.name, started.component!!.className)
        val reader = Robolectric.buildActivity(HwTxtPlayActivity::class.java, started).setup().get()
        val text = (reader.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as ScrollView
        assertEquals("从前有座山。", (text.getChildAt(0) as TextView).text.toString())

        click(R.id.cardOpenTxtEpub)
        pick("photo.png", byteArrayOf(1, 2, 3))
        // A non-text file is refused with a toast instead.
        assertEquals("请选择一个有效的txt文件", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun chmToHtmlZipWritesEveryEntryToDownloads() {
        activity = startApp()
        click(R.id.cardChmToHtml)
        pick("manual.chm", asset("test1.chm"))
        // The zip goes to the public Downloads folder, where the test expects it to be the only
        // file.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The test waits for the alert dialog before it reads the zip.
        waitUntil("the zip") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val zip = downloads.listFiles()!!.single()
        // The name is the picked file's base name, an underscore, eight digits, an underscore, six
        // digits, then .zip.
        assertTrue(zip.name, zip.name.matches(Regex("manual_\\d{8}_\\d{6}\\.zip")))
        ZipFile(zip).use { z ->
            val names = z.entries().toList().map { it.name }
            // Entry names keep the archive paths as they are, including the special /#SYSTEM and
            // the meta ::DataSpace/NameList, so every kind of unit is exported.
            assertTrue(names.containsAll(listOf("/index.html", "/html/ch1.html", "/img/logo.png", "/#SYSTEM", "::DataSpace/NameList")))
            // 79 bytes is the logo's size in test1.chm, the same size ReadingJobsTest gets through
            // the WebView, so the bytes are written whole.
            assertEquals(79, z.getInputStream(z.getEntry("/img/logo.png")).readBytes().size)
            assertTrue(String(z.getInputStream(z.getEntry("/css/style.css")).readBytes()).contains(".note"))
        }

        click(R.id.cardChmToHtml)
        pick("notes.txt", "text".toByteArray())
        assertEquals("请选择一个有效的CHM文件", ShadowToast.getTextOfLatestToast())
        repeat(3) { click(R.id.cardChmToHtml) }
        // After the one export, a rejected file and three unanswered clicks still leave the app on
        // the dashboard.
        assertEquals(R.id.navigation_dashboard, destination())
        click(R.id.cardChmToHtml)
        // The click after those opens the pay screen.
        assertEquals(R.id.payFragment, destination())
    }
}
