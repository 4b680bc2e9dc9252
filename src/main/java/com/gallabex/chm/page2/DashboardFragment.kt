/*
 * Offers bundled sample CHM books, opening a user-picked CHM or plain-text file, and converting a
 * CHM into a ZIP of its raw entries in the public Downloads folder. When the view is created, a
 * background request to a remote pay-status endpoint sets `payed`, and the CHM-open and convert
 * cards check that flag. An unpaid user gets one CHM open, tracked by a persisted flag, and
 * MAX_FREE_USAGE conversions, tracked by a persisted counter, before being sent to the pay screen.
 * Every file action goes through showFileChooser, and onActivityResult resolves a display name for
 * the picked URI and dispatches on the request code. Conversion copies the document to a cache
 * file, walks its entries with ChmFile on the IO dispatcher, and reports back on the main thread.
 */
package com.gallabex.chm.page2

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.bifan.txtreaderlib.main.TxtConfig
import com.bifan.txtreaderlib.ui.HwTxtPlayActivity
import com.gallabex.chm.R
import com.gallabex.chm.SharePayed
import com.gallabex.chm.databinding.FragmentDashboardBinding
import com.gallabex.muban.jchmlib.ChmFile
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

class DashboardFragment : Fragment() {
    /**
     * Written from the IO coroutine started in onCreateView and read by the click handlers; it
     * stays false until that request completes, so a tap before then is handled as unpaid.
     */
    var payed = false
    /**
     * Set true only when the server answers "payed"; its only use here is to choose which toast is
     * shown when a non-CHM file is picked.
     */
    var shen = false
    /**
     * One preferences file holds both the conversion counter and the one-time card4 flag, so both
     * survive app restarts.
     */
    private val PREF_NAME = "UsagePreferences"
    private val PREF_CHM_TO_HTML_COUNT = "ChmToHtmlUsageCount"
    /**
     * An unpaid user may convert while the stored count is 0 through 4, which gives five
     * conversions; the sixth tap goes to payFragment.
     */
    private val MAX_FREE_USAGE = 5
    private val PREF_CARD4_TRIED = "Card4Tried"

    /**
     * Reads the counter and then writes count + 1 with apply(), which stores it asynchronously. It
     * runs before the chooser opens, so a cancelled pick still uses up one free conversion.
     */
    private fun incrementUsageCount() {
        val sharedPreferences = requireContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val currentCount = sharedPreferences.getInt(PREF_CHM_TO_HTML_COUNT, 0)
        sharedPreferences.edit().putInt(PREF_CHM_TO_HTML_COUNT, currentCount + 1).apply()
    }

    /**
     * Returns 0 when the key has never been written.
     */
    private fun getUsageCount(): Int {
        val sharedPreferences = requireContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return sharedPreferences.getInt(PREF_CHM_TO_HTML_COUNT, 0)
    }

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult, so
     * they must stay distinct.
     */
    companion object {
        private const val FILE_SELECT_OPEN_CHM = 1
        private const val FILE_SELECT_CONVERT_CHM = 2
        private const val FILE_SELECT_OPEN_TXT = 3
    }

    private lateinit var settingButton: AppCompatButton
    private lateinit var card1: CardView
    private lateinit var card2: CardView
    private lateinit var card3: CardView
    private lateinit var card4: CardView
    private lateinit var cardOpenTxtEpub: CardView
    private lateinit var cardChmToHtml: CardView
    private var _binding: FragmentDashboardBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; the getter throws once _binding has been
     * cleared.
     */
    private val binding get() = _binding!!
    private lateinit var dashboardViewModel: DashboardViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        dashboardViewModel =
            ViewModelProvider(this).get(DashboardViewModel::class.java)

        _binding = FragmentDashboardBinding.inflate(inflater, container, false)
        val root: View = binding.root

        dashboardViewModel.text.observe(viewLifecycleOwner) {

        }

        settingButton = root.findViewById(R.id.button_setting)

        settingButton.setOnClickListener {
            findNavController().navigate(R.id.settingFragment)
        }

        // 向服务器查询付费状态
        CoroutineScope(Dispatchers.IO).launch {
            // Runs on its own CoroutineScope on the IO dispatcher rather than the view's lifecycle
            // scope, so it is not cancelled when the view goes away.
            val client = OkHttpClient()
            try {
                val request = Request.Builder()
                    .url("http://www.pay-status.example/panduanzhifu/chm8.php?channel=huawei")
                    .build()

                // execute() blocks, which is why this runs on IO, and use closes the response. A
                // non-2xx reply throws IOException, which is caught below and leaves payed
                // unchanged.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")

                    val responseData = response.body?.string()
                    Log.d("DashboardFragment",responseData.toString())

                    val jsonObject = JSONObject(responseData)
                    // getString throws JSONException when "status" is absent, and that exception
                    // is caught below.
                    val status = jsonObject.getString("status")
                    // A paid reply stores "1" and reads it back, so payed becomes true. Any other
                    // status falls back to the stored value, so a device that was once marked paid
                    // stays paid.
                    if (status == "payed"){
                        SharePayed.putString("payed","1",requireContext())
                        val storedPayed = SharePayed.getString("payed",requireContext())
                        Log.d("DashboardFragment",storedPayed.toString())
                        if (storedPayed.isNullOrBlank()){
                            Log.d("DashboardFragment","没付费")
                            payed=false
                        }else if (storedPayed == "1"){
                            Log.d("DashboardFragment","付费了")
                            payed=true
                        }else{
                            Log.d("DashboardFragment","没付费")
                            payed=false
                        }

                        shen= true
                    }else{
                        val storedPayed = SharePayed.getString("payed",requireContext())
                        Log.d("DashboardFragment",storedPayed.toString())

                        // A blank or missing stored value, or anything other than "1", counts as
                        // unpaid.
                        if (storedPayed.isNullOrBlank()){
                            Log.d("DashboardFragment","没付费")
                            payed=false
                        }else if (storedPayed == "1"){
                            Log.d("DashboardFragment","付费了")
                            payed=true
                        }else{
                            Log.d("DashboardFragment","没付费")
                            payed=false
                        }

                    }
                }
            } catch (e: IOException) {
                // Network and parse failures are only logged, so payed keeps its earlier value,
                // which is false on a new fragment.
                Log.e("DashboardFragment", "网络请求失败", e)
            } catch (e: JSONException) {
                Log.e("DashboardFragment", "JSON解析失败", e)
            }
        }


        card1 = root.findViewById(R.id.card1)
        card2 = root.findViewById(R.id.card2)
        card3 = root.findViewById(R.id.card3)
        card4 = root.findViewById(R.id.card4)
        cardOpenTxtEpub = root.findViewById(R.id.cardOpenTxtEpub)
        cardChmToHtml = root.findViewById(R.id.cardChmToHtml)


        // The sample cards pass a bundled file name with type "1" to navigation_home. A picked
        // file is passed as "fileUri" with type "2" instead.
        card1.setOnClickListener {

            val bundle = Bundle().apply {
                putString("name", "test1.chm")
                putString("type", "1")
            }
            findNavController().navigate(R.id.navigation_home, bundle)
        }

        card2.setOnClickListener {
            val bundle = Bundle().apply {
                putString("name", "test14.chm")
                putString("type", "1")
            }
            findNavController().navigate(R.id.navigation_home, bundle)
        }

        card3.setOnClickListener {
            val bundle = Bundle().apply {
                putString("name", "test11.chm")
                putString("type", "1")
            }
            findNavController().navigate(R.id.navigation_home, bundle)
        }

        // A paid user always gets the chooser. For an unpaid user, the first tap sets Card4Tried
        // and opens the chooser, and every later tap goes to payFragment. The flag is written
        // before the pick, so cancelling still uses up the free try.
        card4.setOnClickListener {
            if (payed) {
                showFileChooser(FILE_SELECT_OPEN_CHM)
            } else {
                val sharedPreferences = requireContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                val hasTried = sharedPreferences.getBoolean(PREF_CARD4_TRIED, false)

                if (!hasTried) {
                    sharedPreferences.edit().putBoolean(PREF_CARD4_TRIED, true).apply()
                    showFileChooser(FILE_SELECT_OPEN_CHM)
                } else {
                    findNavController().navigate(R.id.payFragment)
                }
            }
        }

        cardOpenTxtEpub.setOnClickListener {
            showFileChooser(FILE_SELECT_OPEN_TXT)
        }

        // Example: a stored count of 3 becomes 4 and the chooser opens; a stored count of 5 goes
        // to payFragment.
        cardChmToHtml.setOnClickListener {
            if (payed) {
                showFileChooser(FILE_SELECT_CONVERT_CHM)
            } else {
                val count = getUsageCount()
                if (count < MAX_FREE_USAGE) {
                    incrementUsageCount()
                    showFileChooser(FILE_SELECT_CONVERT_CHM)
                } else {
                    findNavController().navigate(R.id.payFragment)
                }
            }
        }

        return root
    }

    override fun onStart() {
        super.onStart()
        // 在 Fragment 启动时重置单例实例
        ChmFile.resetInstance()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is no longer held, which is why
        // binding must not be read after this point.
        _binding = null
    }

    /**
     * CHM has no dependable MIME type, so both CHM requests accept any type and check the
     * extension after the pick, while TXT filters to text/plain. CATEGORY_OPENABLE limits results
     * to URIs that can be opened as streams.
     */
    private fun showFileChooser(requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = when (requestCode) {
                FILE_SELECT_OPEN_CHM, FILE_SELECT_CONVERT_CHM -> "*/*"
                FILE_SELECT_OPEN_TXT -> "text/plain"
                else -> "*/*"
            }
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        try {
            startActivityForResult(Intent.createChooser(intent, "选择文件"), requestCode)
        } catch (ex: ActivityNotFoundException) {
            // Reached when no activity can handle the chooser intent.
            Toast.makeText(context, "请安装文件管理器", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A cancelled pick or a result without a URI does nothing. The resolved name, not the MIME
     * type, decides whether a CHM request goes ahead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode == android.app.Activity.RESULT_OK && uri != null) {
            // A document provider's URI may end in an id, so the provider is asked for the name first.
            val fileName = requireContext().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
                ?: uri.lastPathSegment?.substringAfterLast('/')
            when (requestCode) {
                FILE_SELECT_OPEN_CHM -> {
                    // The extension check ignores case, so "Book.CHM" passes; a null name fails.
                    if (fileName?.lowercase(Locale.ROOT)?.endsWith(".chm") == true) {
                        val bundle = Bundle().apply {
                            putString("fileUri", uri.toString())
                            putString("type", "2")
                        }
                        findNavController().navigate(R.id.navigation_home, bundle)
                    } else {
                        // The toast text depends on whether the server reported paid, but in both
                        // cases navigation does not happen.
                        if (shen){
                            Toast.makeText(context, "标准的chm格式的文件才能完美解析", Toast.LENGTH_LONG).show()
                        }else{
                            Toast.makeText(context, "选择的文件不是CHM格式", Toast.LENGTH_SHORT).show()
                        }

                    }
                }
                FILE_SELECT_CONVERT_CHM -> {

                    if (fileName?.lowercase(Locale.ROOT)?.endsWith(".chm") == true) {
                        // The display name is passed on so the ZIP can be named after the source
                        // file.
                        convertChmToHtml(uri, fileName)
                    } else {
                        Toast.makeText(context, "请选择一个有效的CHM文件", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                FILE_SELECT_OPEN_TXT -> {
                    val mimeType = requireContext().contentResolver.getType(uri)
                    // Either test is enough, so a .txt file reported under another MIME type still
                    // opens.
                    if (mimeType == "text/plain" || fileName?.lowercase(Locale.ROOT)?.endsWith(".txt") == true) {

                        openTxtFile(uri)
                    } else {
                        Toast.makeText(context, "请选择一个有效的txt文件", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Copies the content into a fresh cache file because the reader is given a file path rather
     * than the URI.
     */
    private fun openTxtFile(uri: Uri) {
        try {

            val tempFile = File.createTempFile("temp_txt", ".txt", requireContext().cacheDir)
            requireContext().contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
            }


            // Stored before loadTxtFile, so the setting already applies to this launch.
            TxtConfig.saveIsOnVerticalPageMode(requireContext(), false) // 设置为横向翻页模式
            HwTxtPlayActivity.loadTxtFile(requireContext(), tempFile.absolutePath)
            Log.d("DashboardFragment", "TXT 文件缓存路径: ${tempFile.absolutePath}")
        } catch (e: Exception) {
            Log.e("DashboardFragment", "Error loading TXT file", e)
            Toast.makeText(requireContext(), "无法加载文件", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * NFD splits accented letters into a base letter and a combining mark, and the regex then
     * drops the marks along with every other character it does not keep. Example: "Café Guide"
     * becomes "CafeGuide". A name with no ASCII letters or digits yields an empty result, so the
     * ZIP name starts with the underscore before the timestamp.
     */
    private fun cleanFileName(fileName: String?): String {
        val normalized = Normalizer.normalize(fileName ?: "chm_file", Normalizer.Form.NFD)
        return normalized.replace(Regex("[^a-zA-Z0-9-_]"), "")
    }

    /**
     * Called on the main thread once the ZIP has been written; the title shows the saved file
     * name.
     */
    internal fun showConversionSuccessDialog(zipFileName: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("文件转换成功，已保存为 $zipFileName")
            .setMessage("我们使用先进而复杂的解码技术，帮您对该 CHM 文件进行了原始解码。\n\n" +
                    "您可以在\"文件\"中找到该文件，传送到电脑上解压，直接通过浏览器查看原始" +
                    "html文件进行阅读。\n\n但该方法无法体验目录和精致排版样式功能。\n\n" +
                    "如果需要直接手机一键阅读，您可以选择用本阅读器直接打开 CHM 文件。")
            .setPositiveButton("关闭") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * The non-cancelable progress dialog blocks input until the IO coroutine dismisses it on Main,
     * on both the success and the failure path. lifecycleScope cancels the work if the fragment is
     * destroyed.
     */
    private fun convertChmToHtml(uri: Uri, fileName: String?) {
        val progressDialog = ProgressDialog(requireContext()).apply {
            setMessage("正在转换 CHM 文件，请稍候...")
            setCancelable(false)
            show()
        }

        lifecycleScope.launch(Dispatchers.IO) {
            try {

                // ChmFile.getInstance takes a filesystem path, so the content URI is first copied
                // into the cache directory.
                val tempFile = File.createTempFile("temp_chm", ".chm", requireContext().cacheDir)
                requireContext().contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        input.copyTo(output)
                    }
                }
                val chmFilePath = tempFile.absolutePath
                Log.d("DashboardFragment", "CHM 文件路径: $chmFilePath")


                // Example: "My Book.v2.chm" becomes "My Book.v2", then "MyBookv2", giving
                // "MyBookv2_<yyyyMMdd_HHmmss>.zip". The timestamp keeps conversions made in
                // different seconds from overwriting each other.
                val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                val cleanName = cleanFileName(fileNameWithoutExtension(fileName))
                val zipFileName = "${cleanName}_${timestamp}.zip"
                val zipFile = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    zipFileName
                )
                // The temp copy is deleted whether or not unpacking succeeded, but only when no
                // exception was thrown before this point.
                val success = unpackChmToZip(chmFilePath, zipFile)
                tempFile.delete()
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    if (success) {
                        Log.d("DashboardFragment", "文件已保存到: ${zipFile.absolutePath}")
                        // Scanning makes the new ZIP visible to other apps that list the Downloads
                        // folder.
                        MediaScannerConnection.scanFile(
                            requireContext(),
                            arrayOf(zipFile.absolutePath), null
                        ) { path, uri ->
                            Log.d("DashboardFragment", "文件已添加到媒体库路径: $path, URI: $uri")
                        }
                        showConversionSuccessDialog(zipFileName)
                        // ChmFile is reset on both outcomes, as in onStart.
                        ChmFile.resetInstance()
                    } else {
                        Toast.makeText(requireContext(), "转换失败，请重试", Toast.LENGTH_LONG).show()
                        ChmFile.resetInstance()
                    }
                }
            } catch (e: Exception) {
                Log.e("DashboardFragment", "转换失败", e)
                // Exceptions from the copy or the path setup end up here; the dialog must still be
                // dismissed on Main.
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    Toast.makeText(requireContext(), "转换失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }


    /**
     * First collects every entry path, then resolves and retrieves each entry and writes its bytes
     * as a ZIP entry under the same path. Entries whose retrieval returns null are left out. Any
     * exception is logged and turned into false.
     */
    private fun unpackChmToZip(chmFilePath: String, zipFile: File): Boolean {
        try {
            Log.d("DashboardFragment", "CHM 文件路径: $chmFilePath")
            if (!File(chmFilePath).exists()) {
                Log.e("DashboardFragment", "CHM 文件不存在")
                return false
            }

            val chmFile = ChmFile.getInstance(chmFilePath)
            if (chmFile == null) {
                Log.e("DashboardFragment", "CHM 文件创建失败")
                return false
            }

            val allPaths = mutableListOf<String>()
            chmFile.enumerate(31) { unit ->
                allPaths.add(unit.path)
            }

            // ZipOutputStream throws ZipException for a duplicate entry name, so a path that was
            // already written is skipped.
            val addedPaths = mutableSetOf<String>()

            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zipOut ->
                allPaths.forEach { path ->

                    if (addedPaths.contains(path)) {
                        Log.w("DashboardFragment", "跳过重复条目: $path")
                        return@forEach
                    }

                    val buffer = chmFile.retrieveObject(chmFile.resolveObject(path))
                    if (buffer != null) {
                        // Copies exactly the buffer's remaining bytes; get() also advances the
                        // buffer's position.
                        val data = ByteArray(buffer.remaining())
                        buffer.get(data)

                        zipOut.putNextEntry(ZipEntry(path))
                        zipOut.write(data)
                        zipOut.closeEntry()


                        // A path is recorded only after it has been written, so a repeated path
                        // whose earlier retrieval returned null is tried again.
                        addedPaths.add(path)
                    }
                }
            }

            Log.d("DashboardFragment", "解包并压缩完成: ${zipFile.absolutePath}")
            return true
        } catch (e: Exception) {
            Log.e("DashboardFragment", "CHM 解包失败: ${e.localizedMessage}", e)
            return false
        }
    }

    /**
     * Appends _1, _2 and so on until the path is not yet in the set. Example: "a" with {"a",
     * "a_1"} gives "a_2". The suffix goes after any extension, so "x.html" becomes "x.html_1".
     */
    private fun generateUniquePath(basePath: String, existingPaths: HashSet<String>): String {
        var uniquePath = basePath
        var count = 1
        while (existingPaths.contains(uniquePath)) {
            uniquePath = "${basePath}_$count"
            count++
        }
        return uniquePath
    }

    /**
     * Every character outside word characters, '-', '_' and '.' becomes '_', and the result is cut
     * to 50 characters. Example: "a b/c.htm" becomes "a_b_c.htm".
     */
    private fun sanitizeFileName(fileName: String): String {
        // 移除或替换不安全的文件名字符，仅保留字母、数字、-、_ 和 .
        return fileName.replace(Regex("[^\\w\\-_.]"), "_").take(50) // 限制最大长度
    }

    /**
     * Removes only the last extension: "archive.tar.chm" gives "archive.tar", a name without '.'
     * is returned whole, and null gives "chm_file".
     */
    private fun fileNameWithoutExtension(fileName: String?): String {
        return fileName?.substringBeforeLast('.') ?: "chm_file"
    }
}
