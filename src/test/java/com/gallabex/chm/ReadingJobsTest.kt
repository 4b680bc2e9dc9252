/*
 * Robolectric tests for reading a book. A tapped topic goes to ChmFragment, which loads the page
 * into a WebView with the book's own style sheet and images, can repair its encoding or save it as
 * PDF, and shows fault-report buttons only when paid. Home3Fragment is hosted directly to test its
 * picked-book and unpaid paths. Results are read from Robolectric's WebView shadow, not from a
 * rendered page.
 */
package com.gallabex.chm

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.core.os.bundleOf
import com.gallabex.muban.page1.ChmFragment
import com.gallabex.muban.page1.Home3Fragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReadingJobsTest {
    private lateinit var activity: MainActivity

    /**
     * Looked up again on each call, because the shown screen changes between steps.
     */
    private fun webView() = activity.findViewById<WebView>(R.id.chmWebView)

    /** The HTML that the shown WebView was last given, once there is some. */
    private fun shownHtml(): String {
        // The page arrives some time after the tap, so the test polls until loadDataWithBaseURL
        // has been called.
        waitUntil("the page") { shadowOf(webView()).lastLoadDataWithBaseURL != null }
        return shadowOf(webView()).lastLoadDataWithBaseURL.data
    }

    /** Opens a built-in book from the dashboard and taps the topic with that title. */
    private fun openTopic(card: Int, title: String) {
        activity = startApp()
        activity.click(card)
        activity.tapTopic(R.id.topicsRecyclerView, title)
    }

    /**
     * Only tells whether anything was logged under the PrintManager tag, which the tests take as a
     * print request.
     */
    private fun printRequested() = ShadowLog.getLogsForTag("PrintManager").isNotEmpty()

    @Test
    fun tappingATopicShowsItsPageWithStylesAndImagesFromTheBook() {
        openTopic(R.id.card1, "Styles and Images")
        val chm = activity.shownFragment() as ChmFragment
        // The tapped topic's path and the book's file reach ChmFragment as arguments, and the book
        // file is a real copy on disk.
        assertEquals("/html/ch1.html", chm.requireArguments().getString("path"))
        assertTrue(File(chm.requireArguments().getString("chmFilePath")!!).exists())
        val html = shownHtml()
        assertTrue(html, html.contains("This page links a style sheet"))
        assertTrue(html, html.contains(".note { color: #1e5ac8; }"))
        assertTrue(html, html.contains("""src="chm:///img/logo.png""""))

        val image = shadowOf(webView()).webViewClient.shouldInterceptRequest(webView(), "chm:///img/logo.png")
        assertEquals("image/png", image.mimeType)
        assertEquals(79, image.data.readBytes().size)
    }

    @Test
    fun chmFragmentShowsWhatIsMissing() {
        activity = startApp()
        activity.click(R.id.card1)
        // Waiting for card1's topics means its book is at filesDir/temp_test1.chm, so the first
        // case fails only on the page path.
        activity.topicRows(R.id.topicsRecyclerView)
        val book = File(activity.filesDir, "temp_test1.chm").path
        val cases = mapOf(
            bundleOf("path" to "/html/none.html", "chmFilePath" to book) to "加载失败: 无法找到路径: /html/none.html",
            bundleOf("chmFilePath" to book) to "缺少路径参数",
            bundleOf("path" to "/index.html") to "缺少文件路径参数",
            bundleOf("path" to "/index.html", "chmFilePath" to "/none.chm") to "文件不存在: /none.chm",
        )
        for ((arguments, error) in cases) {
            activity.navHost().navController.navigate(R.id.chmFragment, arguments)
            // Each bad argument set must show the same message twice, as a toast and as the
            // WebView's plain loadData text.
            waitUntil(error) { ShadowToast.getTextOfLatestToast() == error }
            assertEquals(error, shadowOf(webView()).lastLoadData.data)
        }
    }

    @Test
    fun fixEncodingRerendersAChinesePageOrSaysItCannot() {
        openTopic(R.id.card2, "一般信息")
        shownHtml()
        val first = shadowOf(webView()).lastLoadDataWithBaseURL
        activity.click(R.id.fixEncodingButton)
        // Compared by identity: only a new loadDataWithBaseURL call gives a new record, even if
        // its HTML matches the first.
        waitUntil("the repaired page") { shadowOf(webView()).lastLoadDataWithBaseURL !== first }
        assertTrue(shownHtml().contains("本章介绍阅读器的基本用法"))
        // The repair's own encoding is kept, not the page's meta charset (gb2312).
        assertEquals("GB18030", shadowOf(webView()).lastLoadDataWithBaseURL.encoding)

        openTopic(R.id.card3, "Getting Started")
        shownHtml()
        activity.click(R.id.fixEncodingButton)
        // On the English book the repair fails, and only this toast follows.
        waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == "无法修复乱码，请尝试其他文件" }
    }

    @Test
    fun savePageAsPdfHandsItToThePrintService() {
        openTopic(R.id.card3, "Saving as PDF")
        shownHtml()
        activity.click(R.id.savePdfButton)
        assertTrue(printRequested())
        // Robolectric has no print service.
        assertEquals("无法访问打印服务", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveBookAsPdfPrintsEveryTopic() {
        activity = startApp()
        activity.click(R.id.card3)
        val home = activity.shownFragment()
        // The book is ready only once currentChmFilePath is set, which happens after the topics
        // show.
        waitUntil("the book") { home.field("currentChmFilePath") != null }
        activity.click(R.id.saveToPdfButton)
        // The whole book is rendered into the fragment's webView field, not into chmWebView, so
        // the test reads that field.
        val webView = home.field("webView") as WebView
        waitUntil("the book") { shadowOf(webView).lastLoadDataWithBaseURL != null }
        assertFalse("printed before the page finished loading", printRequested())
        // Printing waits for onPageFinished; the test calls it by hand, and only then is a print
        // request expected.
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        assertTrue(printRequested())
        val html = shadowOf(webView).lastLoadDataWithBaseURL.data
        // The combined page must hold an h1 for every topic title, plus the text of the last
        // topic.
        for (title in listOf("Welcome", "Getting Started", "Saving as PDF", "Fault Reports")) {
            assertTrue(html, html.contains("<h1>$title</h1>"))
        }
        assertTrue(html.contains("Paid users can send a fault report."))
    }

    @Test
    fun faultReportButtonsShowOnlyWhenPaid() {
        activity = startApp()
        activity.click(R.id.card1)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.button).visibility)
        activity.tapTopic(R.id.topicsRecyclerView, "Introduction")
        // When unpaid, both the topic list's button and the page's button2 stay GONE.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.button2).visibility)

        SharePayed.putString("payed", "1", activity)
        // The stored flag takes effect in the freshly started app that openTopic builds.
        openTopic(R.id.card1, "Introduction")
        activity.click(R.id.button2)
        assertEquals(R.id.guzhangFragment, activity.destination())
        activity.navHost().navController.popBackStack()
        // Two pops leave the fault-report screen and then the page, returning to the topic list
        // for its button.
        activity.navHost().navController.popBackStack()
        idle()
        activity.click(R.id.button)
        assertEquals(R.id.guzhangFragment, activity.destination())
    }

    private fun hostHome3(arguments: Bundle) {
        activity = startApp()
        val host = activity.navHost()
        val home3 = Home3Fragment().apply { this.arguments = arguments }
        // Replaces the nav host's content outside the nav graph and marks Home3Fragment as
        // primary, so shownFragment and tapTopic find it; commitNow applies the change before
        // returning.
        host.childFragmentManager.beginTransaction().replace(host.id, home3).setPrimaryNavigationFragment(home3).commitNow()
    }

    @Test
    fun home3OpensPagesOfAPickedBookWhenPaid() {
        SharePayed.putString("payed", "1", RuntimeEnvironment.getApplication())
        val book = File(RuntimeEnvironment.getApplication().cacheDir, "picked.chm")
        book.writeBytes(File("src/main/assets/test11.chm").readBytes())
        // fileUri names the picked book, copied into cacheDir from the same asset as card3's book.
        hostHome3(bundleOf("fileUri" to Uri.fromFile(book).toString()))
        activity.tapTopic(R.id.topicsRecyclerView3, "Fault Reports")
        assertTrue(shownHtml().contains("Paid users can send a fault report."))
    }

    @Test
    fun home3SendsUnpaidTapsToThePayScreen() {
        hostHome3(bundleOf("type" to "1", "name" to "test1.chm"))
        activity.topicRows(R.id.topicsRecyclerView3).first().performClick()
        idle()
        // Without the pay flag, tapping a topic in this list goes to the pay screen instead of the
        // page.
        assertEquals(R.id.payFragment, activity.destination())
    }
}
