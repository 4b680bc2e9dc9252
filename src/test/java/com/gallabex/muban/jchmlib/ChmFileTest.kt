/*
 * Plain JVM tests of ChmFile against the sample books in src/main/assets: the topics tree and page
 * text, decoding by the book's language, and enumerate's filters. The shared instance is reset
 * after each test, so a cached file never carries over.
 */
package com.gallabex.muban.jchmlib

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ChmFileTest {
    /**
     * Flattens a tree depth-first into title=path strings for its leaves, keeping document order.
     */
    private fun leaves(node: ChmTopicsTree): List<String> =
        if (node.children.isEmpty()) listOf("${node.title}=${node.path}") else node.children.flatMap { leaves(it) }

    @After
    fun reset() = ChmFile.resetInstance()

    @Test
    fun readsTheTopicsTreeAndAPageOfASampleBook() {
        val chm = ChmFile.getInstance("src/main/assets/test1.chm")
        assertEquals(
            listOf("Introduction=/index.html", "Styles and Images=/html/ch1.html", "Reading Topics=/html/ch2.html"),
            leaves(chm.topicsTree)
        )
        // Chapters is an inner node, so it has no entry among the leaves above.
        assertEquals("Chapters", chm.topicsTree.children[1].title)
        // Given without a leading slash, the path is still found by resolveObject's second lookup.
        val page = chm.retrieveObjectAsString(chm.resolveObject("html/ch1.html"))
        assertTrue(page, page.contains("This page links a style sheet"))
        assertNull(chm.resolveObject("/html/missing.html"))
        assertSame(chm, ChmFile.getInstance("src/main/assets/test1.chm"))
    }

    @Test
    fun decodesPagesThatAreNotUtf8WithTheBooksLanguage() {
        // test14.chm is a GBK book with language 0x804.
        val chm = ChmFile.getInstance("src/main/assets/test14.chm")
        assertEquals("简介", chm.topicsTree.children[0].title)
        assertTrue(chm.retrieveObjectAsString(chm.resolveObject("/index.html")).contains("这是一本中文的示例手册"))
    }

    @Test
    fun enumerateListsTheKindsAsked() {
        val chm = ChmFile.getInstance("src/main/assets/test11.chm")
        val all = mutableListOf<String>()
        // 31 sets all five bits, so every unit comes back, in dirMap order.
        chm.enumerate(31) { all.add(it.path) }
        assertEquals(chm.dirMap.keys.toList(), all)
        val normalFiles = mutableListOf<String>()
        // 1 or 8 is 9, NORMAL plus FILES: directories and names starting with ::, /# or /$ drop
        // out, while /_#_README_#_ stays because it starts with /_.
        chm.enumerate(1 or 8) { normalFiles.add(it.path) }
        assertEquals(listOf("/_#_README_#_", "/html/a.html", "/html/b.html", "/html/c.html", "/index.html", "/toc.hhc"), normalFiles)
    }
}
