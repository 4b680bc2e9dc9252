package com.gallabex.muban.page1

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.print.PrintManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.gallabex.chm.R
import com.gallabex.chm.SharePayed
import com.gallabex.muban.jchmlib.ChmFile
import com.gallabex.muban.jchmlib.ChmUnitInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLConnection
import java.net.URLDecoder
import java.nio.charset.Charset

/**
 * Shared state is written from IO coroutines and read on Main. Reloads always start from
 * currentHtmlContent rather than from the archive.
 */
class ChmFragment : Fragment() {

    private lateinit var webView: WebView
    private lateinit var fixEncodingButton: Button
    /**
     * Holds the text last passed to processAndDisplayContent. The fix methods overwrite it with
     * repaired text, so every later reload starts from the repaired version.
     */
    private var currentHtmlContent: String = ""
    private var currentBasePath: String = ""
    /**
     * Replaced on every processAndDisplayContent call. It becomes both the meta charset of the
     * built page and the encoding argument of loadDataWithBaseURL.
     */
    private var currentEncoding: String = "UTF-8" // 默认使用 UTF-8
    /**
     * Stays null until a page has been processed. While it is null, the interceptor returns null
     * and reloadWithNewEncoding does nothing.
     */
    private var currentChmFile: ChmFile? = null
    private lateinit var bugButton: Button
    /**
     * Read once during view setup. It only controls whether bugButton is shown.
     */
    private var payed:Boolean=false
    private lateinit var savePdfButton:Button;
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout is inflated without attaching it. initViews must run here, because
        // onViewCreated starts the load that uses webView.
        val view = inflater.inflate(R.layout.fragment_chm, container, false)
        initViews(view)
        return view
    }

    private fun initViews(view: View) {
        webView = view.findViewById(R.id.chmWebView)
        fixEncodingButton = view.findViewById(R.id.fixEncodingButton)
        bugButton=view.findViewById(R.id.button2)
        savePdfButton=view.findViewById(R.id.savePdfButton)

        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        // Serves the chm:// URLs that processImageResource writes, from the open CHM file.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                val chmFile = currentChmFile ?: return null
                val path = Uri.parse(url).takeIf { it.scheme == "chm" }?.path ?: return null
                val data = chmFile.retrieveObject(chmFile.resolveObject(path)) ?: return null
                // Copies the buffer's remaining bytes into an array, so the response stream reads
                // its own copy. The content type is guessed from the path's file name and may be
                // null.
                val bytes = ByteArray(data.remaining()).also { data.get(it) }
                return WebResourceResponse(URLConnection.guessContentTypeFromName(path), null, ByteArrayInputStream(bytes))
            }
        }
        // Any non-blank stored "payed" value shows bugButton. A null or blank value hides it.
        payed=!SharePayed.getString("payed",requireContext()).isNullOrBlank()
        if(payed==false){
            bugButton.visibility=View.GONE
        }
        else{
            bugButton.visibility=View.VISIBLE
        }
        savePdfButton.setOnClickListener{
            saveWebViewAsPdf()
        }
        bugButton.setOnClickListener{
            findNavController().navigate(R.id.guzhangFragment)
        }
        fixEncodingButton.setOnClickListener {
            fixEncodingProblem()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both arguments are required. If either is missing, or the file does not exist, the error
        // text replaces the WebView content and loading never starts.
        val path = arguments?.getString("path") ?: return showError("缺少路径参数")
        val chmFilePath = arguments?.getString("chmFilePath") ?: return showError("缺少文件路径参数")

        if (!File(chmFilePath).exists()) {
            showError("文件不存在: $chmFilePath")
            return
        }

        loadAndDisplayContent(path, chmFilePath)
    }

    /**
     * The whole chain runs on IO. Any exception from lookup, retrieval or processing ends as one
     * error message. showError switches to Main itself, so this coroutine can call it directly.
     */
    private fun loadAndDisplayContent(path: String, chmFilePath: String) {
        Log.d("ChmFragment", "开始加载内容: path=$path, chmFilePath=$chmFilePath")

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val chmFile = ChmFile.getInstance(chmFilePath)
                logDirectoryStructure(chmFile)

                val unitInfo = findValidUnitInfo(chmFile, path)
                if (unitInfo == null) {
                    showError("内容不存在: $path")
                    return@launch
                }

                // The entry's own path becomes the base, not the requested one. Relative links
                // then resolve against the entry that was actually found, even after a fallback.
                val htmlContent = retrieveHtmlContent(chmFile, unitInfo)
                processAndDisplayContent(htmlContent, unitInfo.path, chmFile)

            } catch (e: Exception) {
                Log.e("ChmFragment", "加载内容失败", e)
                showError("加载失败: ${e.message}")
            }
        }
    }

    // 重试机制查找路径
    private suspend fun findValidUnitInfo(chmFile: ChmFile, path: String, maxRetries: Int = 3): ChmUnitInfo? {
        // Drops the fragment, so "topic.htm#sec2" is looked up as "topic.htm". Each attempt tries
        // four strategies in order, and the first non-null result is returned.
        val cleanPath = path.substringBefore("#")
        Log.d("ChmFragment", "清理后路径: $cleanPath")

        var lastException: Exception? = null

        repeat(maxRetries) { attempt ->
            try {
                // 策略1: 直接尝试原始路径
                val unitInfo = chmFile.resolveObject(cleanPath)
                if (unitInfo != null) {
                    Log.d("ChmFragment", "原始路径找到: $cleanPath")
                    return unitInfo
                }

                // 策略2: 尝试URL解码路径
                val decodedPath = URLDecoder.decode(cleanPath, "UTF-8")
                if (cleanPath != decodedPath) {
                    val decodedUnitInfo = chmFile.resolveObject(decodedPath)
                    if (decodedUnitInfo != null) {
                        Log.d("ChmFragment", "解码路径找到: $decodedPath")
                        return decodedUnitInfo
                    }
                }

                // 策略3: 尝试去掉开头的斜杠
                if (cleanPath.startsWith("/")) {
                    val withoutSlash = cleanPath.substring(1)
                    val withoutSlashUnitInfo = chmFile.resolveObject(withoutSlash)
                    if (withoutSlashUnitInfo != null) {
                        Log.d("ChmFragment", "去掉斜杠路径找到: $withoutSlash")
                        return withoutSlashUnitInfo
                    }
                }

                // 策略4: 查找相似的文件名
                val fileName = cleanPath.substringAfterLast("/")
                Log.d("ChmFragment", "查找相似文件名: $fileName")

                val similarPath = chmFile.dirMap.keys.firstOrNull { it.contains(fileName) }
                if (similarPath != null) {
                    Log.d("ChmFragment", "找到相似路径: $similarPath")
                    val similarUnitInfo = chmFile.resolveObject(similarPath)
                    if (similarUnitInfo != null) {
                        Log.d("ChmFragment", "相似路径有效")
                        return similarUnitInfo
                    }
                }

                // 所有策略都失败，抛出异常以触发重试
                throw Exception("无法找到路径: $cleanPath")

            } catch (e: Exception) {
                // With the default of 3 attempts, the waits are 100 ms after the first failure and
                // 200 ms after the second. There is no wait after the last one.
                lastException = e
                Log.e("ChmFragment", "查找路径失败（尝试 ${attempt + 1}/$maxRetries）", e)

                // 等待一段时间后重试
                if (attempt < maxRetries - 1) {
                    delay(100L * (attempt + 1))
                }
            }
        }

        // 所有重试都失败
        lastException?.let { throw it }
        return null
    }

    /**
     * Logs at most the first ten keys, or fewer if dirMap is smaller.
     */
    private fun logDirectoryStructure(chmFile: ChmFile) {
        Log.d("ChmFragment", "目录结构前10项:")
        chmFile.dirMap.keys.take(10).forEach { key ->
            Log.d("ChmFragment", " - $key")
        }
    }

    private fun retrieveHtmlContent(chmFile: ChmFile, unitInfo: ChmUnitInfo): String {
        // A null result becomes an exception, which loadAndDisplayContent reports as an error.
        return chmFile.retrieveObjectAsString(unitInfo) ?: throw Exception("获取到的内容为空")
    }

    /**
     * The shared fields are stored before any processing. The interceptor and later reloads
     * therefore see this page even if a later step throws. A non-null encoding skips detection.
     */
    private suspend fun processAndDisplayContent(htmlContent: String, basePath: String, chmFile: ChmFile, encoding: String? = null) {
        currentHtmlContent = htmlContent
        currentBasePath = basePath
        currentChmFile = chmFile

        // 自动检测编码, unless a fix or a manual choice has given one
        val detectedEncoding = encoding ?: detectEncoding(htmlContent)
        Log.d("ChmFragment", "检测到编码: $detectedEncoding")
        currentEncoding = detectedEncoding

        // The text is already a String, so the chosen encoding only labels the output: the meta
        // charset and the loadDataWithBaseURL argument.
        val doc = Jsoup.parse(htmlContent)
        val embeddedCss = StringBuilder()

        processResources(doc, basePath, chmFile, embeddedCss)

        val finalCss = embeddedCss.toString()
        val finalHtml = buildFinalHtml(doc, finalCss, currentEncoding)

        displayContent(finalHtml)
    }

    /**
     * The "自动检测" entry starts detection. Any other entry sets currentEncoding first; calling
     * reloadWithNewEncoding with no argument then keeps that value.
     */
    private fun showEncodingSelectionDialog() {
        val encodings = arrayOf(
            "自动检测", "UTF-8", "GBK", "GB2312", "GB18030", "BIG5", "ISO-8859-1", "windows-1252"
        )

        AlertDialog.Builder(requireContext())
            .setTitle("选择编码")
            .setItems(encodings) { _, which ->
                if (encodings[which] == "自动检测") {
                    // 自动检测编码
                    autoDetectEncoding()
                } else {
                    currentEncoding = encodings[which]
                    reloadWithNewEncoding()
                }
            }
            .show()
    }

    /**
     * Detection runs on IO, while the field write, the toast and the reload start happen on Main.
     */
    private fun autoDetectEncoding() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val detectedEncoding = detectEncodingFromContent(currentHtmlContent)
                withContext(Dispatchers.Main) {
                    currentEncoding = detectedEncoding
                    showToast("自动检测到编码: $detectedEncoding")
                    reloadWithNewEncoding()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showToast("自动检测失败: ${e.message}")
                }
            }
        }
    }

    /**
     * Checks GBK, GB2312, GB18030 and BIG5 in that order, then UTF-8. It falls back to GB18030
     * when none passes; a charset that throws is simply skipped.
     */
    private fun detectEncodingFromContent(content: String): String {
        // 尝试各种编码来检测
        val encodingsToTry = listOf("GBK", "GB2312", "GB18030", "BIG5")

        for (encoding in encodingsToTry) {
            try {
                // 检查中文字符是否正常显示
                if (isValidEncoding(content, encoding)) {
                    return encoding
                }
            } catch (e: Exception) {
                // 继续尝试下一个编码
            }
        }

        // 如果都不成功，尝试UTF-8
        if (isValidEncoding(content, "UTF-8")) {
            return "UTF-8"
        }

        // 最后返回GB18030
        return "GB18030"
    }

    private fun isValidEncoding(content: String, encoding: String): Boolean {
        return try {
            // 将内容作为字节数组，然后用指定编码解码
            val bytes = content.toByteArray(Charset.forName("ISO-8859-1"))
            val decoded = String(bytes, Charset.forName(encoding))

            // 检查是否包含常见中文字符
            val hasChinese = containsChineseCharacters(decoded)
            val hasGarbled = decoded.contains("\uFFFD") // 替换字符

            // Passes only when at least one common character appears and the decode produced no
            // U+FFFD replacement character.
            hasChinese && !hasGarbled
        } catch (e: Exception) {
            false
        }
    }

    private fun containsChineseCharacters(text: String): Boolean {
        // 检查常见中文字符
        val commonChineseChars = listOf("的", "一", "是", "在", "了", "不", "和", "有", "大")
        // A single one of the nine characters is enough.
        return commonChineseChars.any { text.contains(it) }
    }

    /**
     * An explicit encoding overrides currentEncoding before the stored text is reprocessed.
     * Without an archive, nothing is redisplayed.
     */
    private fun reloadWithNewEncoding(encoding: String? = null) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                if (encoding != null) {
                    currentEncoding = encoding
                }
                currentChmFile?.let { chmFile ->
                    processAndDisplayContent(currentHtmlContent, currentBasePath, chmFile, currentEncoding)
                }
            } catch (e: Exception) {
                Log.e("ChmFragment", "重新加载失败", e)
                showError("重新加载失败: ${e.message}")
            }
        }
    }

    // 修复编码问题的方法
    private fun fixEncodingProblem() {
        // Tries the three repairs in order and stops at the first that returns true. Each
        // successful repair overwrites currentHtmlContent and starts its own reload coroutine.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 方法1: 尝试双重解码
                if (tryFixWithDoubleDecoding()) {
                    return@launch
                }

                // 方法2: 尝试不同的编码组合
                if (tryFixWithEncodingConversion()) {
                    return@launch
                }

                // 方法3: 尝试特殊模式匹配
                if (tryFixWithContentAnalysis()) {
                    return@launch
                }

                // 所有方法都失败
                withContext(Dispatchers.Main) {
                    showToast("无法修复乱码，请尝试其他文件")
                }

            } catch (e: Exception) {
                Log.e("ChmFragment", "修复乱码失败", e)
                showError("修复失败: ${e.message}")
            }
        }
    }

    // 方法1: 尝试双重解码
    private suspend fun tryFixWithDoubleDecoding(): Boolean {
        // Success is judged only by the presence of one common character. Characters that GBK
        // cannot encode become replacement bytes before the UTF-8 decode.
        return try {
            // 假设原始的 UTF-8 字节被错误地按 GBK 解码：还原字节后按 UTF-8 重新解码
            val rawBytes = currentHtmlContent.toByteArray(Charset.forName("GBK"))
            val fixedContent = String(rawBytes, Charset.forName("UTF-8"))

            if (containsChineseCharacters(fixedContent)) {
                currentHtmlContent = fixedContent
                reloadWithNewEncoding("UTF-8")
                return true
            }
            false
        } catch (e: Exception) {
            false
        }
    }

    // 方法2: 尝试编码转换
    private suspend fun tryFixWithEncodingConversion(): Boolean {
        return try {
            // 尝试各种编码转换组合
            val encodingsToTry = listOf("GB18030", "BIG5", "ISO-8859-1", "windows-1252", "UTF-16")

            // Every iteration encodes the same text as GBK and decodes those bytes with the next
            // charset in list order. The first result with a common character wins, and its
            // charset becomes currentEncoding.
            for (encoding in encodingsToTry) {
                try {
                    // 猜测原始编码是GBK（最常见的中文编码）
                    val guessedEncoding = "GBK"

                    // 用当前内容转换为原始字节（假设当前内容是用guessedEncoding解码的）
                    val rawBytes = currentHtmlContent.toByteArray(Charset.forName(guessedEncoding))

                    // 用新编码解码
                    val fixedContent = String(rawBytes, Charset.forName(encoding))

                    if (containsChineseCharacters(fixedContent)) {
                        currentHtmlContent = fixedContent
                        reloadWithNewEncoding(encoding)
                        return true
                    }
                } catch (e: Exception) {
                    // 继续尝试下一个编码
                }
            }
            false
        } catch (e: Exception) {
            false
        }
    }

    // 方法3: 内容分析修复
    private suspend fun tryFixWithContentAnalysis(): Boolean {
        return try {
            // Afterwards, the page is relabelled as UTF-8 whenever a common character is found,
            // including when no pattern matched but the text already had one.
            val fixedContent = fixSpecificPatterns(currentHtmlContent)

            if (containsChineseCharacters(fixedContent)) {
                currentHtmlContent = fixedContent
                reloadWithNewEncoding("UTF-8")
                return true
            }
            false
        } catch (e: Exception) {
            false
        }
    }

    // 按顺序替换常见乱码模式
    private fun fixSpecificPatterns(content: String): String {
        // mapOf keeps insertion order, so replacements run in the listed order. Each later pattern
        // is matched against the output of the earlier ones.
        val commonPatterns = mapOf(
            "\u7d30\u6d93\u20ac\u9478\ue0ff\u4fca\u93ad\ufffd" to "一般信息",
            "\u9429\ue1bc\u7d8d" to "目录",
            "\u934f\u5145\u7c2c\u93c8\ud83d\udceb" to "关于本手册",
            "\u93af\ud83d\udd34\u7de5" to "示例",
            "\u59d2\u509d\u582a" to "概述",
            "\u7ecb\u51b2\u757e\u93ac\ufffd" to "稳定性",
            "\u7481\u7a3f\u5f72" to "许可",
            "\u93c0\u5bd4" to "支持",
            "\u9417\u89c4\u20ac\ufffd" to "特性",
            "\u9357\u5fd3\u6093\u93ac\ufffd" to "兼容性",
            "\u93c8\u590a\u53e7" to "有关"
        )

        var fixedContent = content
        for ((wrong, correct) in commonPatterns) {
            fixedContent = fixedContent.replace(wrong, correct)
        }
        return fixedContent
    }

    /**
     * Stylesheets are handled one at a time, and each is awaited before the next. Images only get
     * their src rewritten here; their bytes are fetched later by the interceptor.
     */
    private suspend fun processResources(doc: Document, basePath: String, chmFile: ChmFile, cssBuilder: StringBuilder) {
        doc.select("link[rel=stylesheet]").forEach { link ->
            processCssResource(link, basePath, chmFile, cssBuilder)
        }

        doc.select("img").forEach { img ->
            processImageResource(img, basePath)
        }
    }

    /**
     * Each stylesheet is fetched before the page is built. The CSS text is appended to cssBuilder on
     * IO, and the link element is removed on Main only after its text was appended.
     */
    private suspend fun processCssResource(link: Element, basePath: String, chmFile: ChmFile, cssBuilder: StringBuilder) {
        val cssPath = link.attr("href")
        // Example: base "/html/page.htm" and href "../css/s.css" give baseDir "/html". The "../"
        // strips it to "", so the result is "/css/s.css".
        val fullPath = resolveRelativePath(basePath, cssPath)

        withContext(Dispatchers.IO) {
            try {
                // If lookup or retrieval fails, the exception is logged below and the link element
                // stays in the document.
                val unitInfo = findValidUnitInfo(chmFile, fullPath)
                if (unitInfo != null) {
                    val cssContent = chmFile.retrieveObjectAsString(unitInfo)
                    if (cssContent != null) {
                        cssBuilder.append(cssContent).append("\n")
                        withContext(Dispatchers.Main) {
                            link.remove()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("ChmFragment", "加载CSS失败: $cssPath", e)
            }
        }
    }

    private fun processImageResource(img: Element, basePath: String) {
        val imgSrc = img.attr("src")
        img.attr("src", "chm://${resolveRelativePath(basePath, imgSrc)}")
    }

    /**
     * Backslashes become slashes first, and an absolute relative path is returned as it is.
     * Otherwise it is joined to the base's directory.
     */
    private fun resolveRelativePath(basePath: String, relativePath: String): String {
        val fixedBasePath = basePath.replace("\\", "/")
        var fixedRelativePath = relativePath.replace("\\", "/")

        if (fixedRelativePath.startsWith("/")) {
            return fixedRelativePath
        }

        var baseDir = if (fixedBasePath.contains("/")) {
            fixedBasePath.substringBeforeLast("/")
        } else {
            ""
        }

        // Each "../" removes one directory from baseDir. From "/html", one step gives "", and
        // further steps leave "" unchanged.
        while (fixedRelativePath.startsWith("../")) {
            fixedRelativePath = fixedRelativePath.substringAfter("../")
            baseDir = baseDir.substringBeforeLast("/")
        }

        if (fixedRelativePath.startsWith("./")) {
            fixedRelativePath = fixedRelativePath.substringAfter("./")
        }

        // A base without a slash gives an empty baseDir, so "page.htm" with "a.png" yields
        // "/a.png". The replace calls merge doubled slashes and leftover "/./" segments.
        return "$baseDir/$fixedRelativePath".replace("//", "/").replace("/./", "/")
    }

    /**
     * Tries, in order, a meta charset, an XML declaration, a bare meta charset and a
     * "content-type: … charset=" text, then guessing. The first captured name is returned as
     * written, so `<meta charset="gb2312">` gives "gb2312".
     */
    private fun detectEncoding(htmlContent: String): String {
        // 尝试从 HTML 中检测编码
        val metaCharsetRegex = Regex("<meta[^>]+charset=[\"']?([\\w-]+)", RegexOption.IGNORE_CASE)
        val metaMatch = metaCharsetRegex.find(htmlContent)
        if (metaMatch != null) {
            return metaMatch.groupValues[1]
        }

        // 尝试从 XML 声明检测编码
        val xmlCharsetRegex = Regex("<\\?xml[^>]+encoding=[\"']([\\w-]+)", RegexOption.IGNORE_CASE)
        val xmlMatch = xmlCharsetRegex.find(htmlContent)
        if (xmlMatch != null) {
            return xmlMatch.groupValues[1]
        }

        // 尝试从文件头检测编码
        val headerRegex = Regex("<meta charset=[\"']?([\\w-]+)", RegexOption.IGNORE_CASE)
        val headerMatch = headerRegex.find(htmlContent)
        if (headerMatch != null) {
            return headerMatch.groupValues[1]
        }

        // 尝试从HTTP响应头检测（如果有的话）
        val httpHeaderRegex = Regex("content-type:.*charset=([\\w-]+)", RegexOption.IGNORE_CASE)
        val httpMatch = httpHeaderRegex.find(htmlContent)
        if (httpMatch != null) {
            return httpMatch.groupValues[1]
        }

        // 根据内容推测编码
        return guessEncodingFromContent(htmlContent)
    }

    /**
     * Encodes the text as UTF-8 bytes and decodes them with each candidate in turn. The first
     * result containing a common word wins; otherwise GBK is returned.
     */
    private fun guessEncodingFromContent(content: String): String {
        // 尝试各种编码并检查中文字符是否正常
        val encodingsToTest = listOf("GBK", "GB2312", "GB18030", "BIG5")
        val testWords = listOf("的", "一", "是", "在", "了", "不", "和", "有", "大")

        for (encoding in encodingsToTest) {
            try {
                val testContent = content.toByteArray(Charsets.UTF_8).toString(Charset.forName(encoding))
                val foundCommonWords = testWords.any { word -> testContent.contains(word) }

                if (foundCommonWords) {
                    Log.d("ChmFragment", "通过内容推测编码: $encoding")
                    return encoding
                }
            } catch (e: Exception) {
                // 继续尝试下一个编码
                continue
            }
        }

        // 如果都不行，返回最常用的中文编码
        return "GBK"
    }

    private fun buildFinalHtml(doc: Document, cssContent: String, encoding: String): String {
        // With collected CSS, a new page is built from the meta charset, the inlined styles and
        // the body's inner HTML only, so other head content is dropped. Without CSS, the parsed
        // document is returned with only its image sources rewritten.
        return if (cssContent.isNotBlank()) {
            """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="$encoding">
                <style>
                    $cssContent
                </style>
            </head>
            <body>
                ${doc.body().html()}
            </body>
            </html>
            """
        } else {
            doc.html()
        }
    }

    private suspend fun displayContent(htmlContent: String) {
        withContext(Dispatchers.Main) {
            if (isAdded) {
                webView.loadDataWithBaseURL("chm://", htmlContent, "text/html", currentEncoding, null)
            }
        }
    }
    private fun saveWebViewAsPdf() {
        // Passes a print adapter for the current WebView content to the system print service, with
        // default attributes. When the service cannot be obtained, only a toast is shown.
        val printManager = requireContext().getSystemService(Context.PRINT_SERVICE) as? PrintManager
        val jobName = "${getString(R.string.app_name)} Document"
        printManager?.print(jobName, webView.createPrintDocumentAdapter(jobName), null)
            ?: showToast("无法访问打印服务")
    }
    private fun showError(message: String) {
        // Switches to Main so IO callers can use it. The WebView content is replaced with the
        // plain-text message, and nothing happens once the fragment is detached.
        lifecycleScope.launch(Dispatchers.Main) {
            if (isAdded) {
                webView.loadData(message, "text/plain", "UTF-8")
                showToast(message)
            }
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        // The WebView is destroyed before super.onDestroyView. Coroutines that finish later check
        // isAdded before touching it.
        webView.destroy()
        super.onDestroyView()
    }
}
