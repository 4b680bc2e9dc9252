/*
 * Lists the leaf topics of a CHM help file and can print all of them as one A4 PDF. The file is
 * loaded either from bundled assets or from a content URI. Each load runs on the IO dispatcher and
 * copies the source into a temp file in filesDir. It then walks the topics tree for leaves, posts
 * them to HomeViewModel on the main thread and finally records the temp path. Tapping a topic or
 * pressing save needs that path. Saving reads every topic off the main thread, loads the joined
 * HTML into an off-screen WebView and prints once the page finishes.
 */
package com.gallabex.chm.page1

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gallabex.chm.R
import com.gallabex.chm.SharePayed
import com.gallabex.chm.databinding.FragmentHomeBinding
import com.gallabex.muban.jchmlib.ChmFile
import com.gallabex.muban.jchmlib.ChmTopicsTree
import com.gallabex.muban.page1.ChmTopic
import com.gallabex.muban.page1.TopicsAdapter

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {
    /**
     * Backing field for binding; it is cleared in onDestroyView, so binding throws if read before
     * onCreateView or after the view is destroyed.
     */
    private var _binding: FragmentHomeBinding? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: TopicsAdapter
    /**
     * Stays null until a load has finished; it is written on the IO thread after the topics are
     * posted, so a tap right after the list appears can still find it null and show the toast.
     */
    private var currentChmFilePath: String? = null
    /**
     * Built in code and never added to the layout; it exists only to render the combined HTML for
     * printing.
     */
    private lateinit var webView: WebView
    var payed = false

    private lateinit var bugButton: Button
    lateinit var homeViewModel: HomeViewModel
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        homeViewModel =
            ViewModelProvider(this)[HomeViewModel::class.java]

        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        val root: View = binding.root

        homeViewModel.text.observe(viewLifecycleOwner) {
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.topicsRecyclerView)
        bugButton = view.findViewById(R.id.button)
        val storedPayed = SharePayed.getString("payed", requireContext())
        // A missing or blank stored value counts as unpaid; any other text, even "0", counts as
        // paid and shows the button to guzhangFragment.
        payed= !storedPayed.isNullOrBlank()

        if (!payed){
            bugButton.visibility= View.GONE


        }else{
            bugButton.visibility= View.VISIBLE

        }
        webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true // Enable JavaScript if needed
            recyclerView.layoutManager = LinearLayoutManager(requireContext())
            // Each click sends the topic's path inside the CHM together with the temp file path,
            // which the target screen needs to reopen the same file.
            adapter = TopicsAdapter(emptyList()) { topic ->
                currentChmFilePath?.let { path ->
                    val bundle = bundleOf(
                        "path" to topic.path,
                        "chmFilePath" to path
                    )
                    findNavController().navigate(R.id.chmFragment, bundle)
                } ?: run {
                    Toast.makeText(requireContext(), "文件尚未加载完成", Toast.LENGTH_SHORT).show()
                }
            }
            recyclerView.adapter = adapter

            // Every new topics value replaces the adapter's whole list.
            homeViewModel.topics.observe(viewLifecycleOwner) { topics ->
                adapter.updateData(topics)
            }

            // Load CHM file if provided in arguments
        arguments?.let {
            // A type of "1" loads an asset by name, with "test.chm" as the default; any other
            // type, or none, reads "fileUri", and if that is absent too nothing is loaded.
            when (it.getString("type")) {
                "1" -> {
                    val fileName = it.getString("name", "test.chm")
                    loadChmFile(fileName)
                }
                else -> {
                    val fileUri = it.getString("fileUri")
                    fileUri?.let { loadChmFileFromUri(Uri.parse(it)) }
                }
            }
        }

        view.findViewById<Button>(R.id.saveToPdfButton).setOnClickListener {
            // If no topics have been loaded yet, the click does nothing.
            val allTopics = homeViewModel.topics.value ?: return@setOnClickListener

            currentChmFilePath?.let { path ->
                preloadAllContent(allTopics, path) { allContent ->
                    // Printing waits until the WebView has finished loading the combined HTML.
                    webView.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            saveWebViewContentAsPdf()
                        }
                    }
                    renderAllContentToWebView(allContent)
                }
            } ?: Log.e("HomeFragment", "CHM file path is not set.")
        }
        bugButton.setOnClickListener {
            findNavController().navigate(R.id.guzhangFragment)
        }

    }


    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun loadChmFile(fileName: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The asset is copied to disk because ChmFile.getInstance takes a file path; for
                // example, "test.chm" becomes "temp_test.chm" and is overwritten on each load of
                // the same asset.
                requireContext().assets.open(fileName).use { inputStream ->
                    val tempFile = File(requireContext().filesDir, "temp_$fileName")
                    tempFile.outputStream().use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }

                    val chmFile = ChmFile.getInstance(tempFile.absolutePath)
                    val leafTopics = mutableListOf<ChmTopic>()
                    collectLeafTopics(chmFile.getTopicsTree(), leafTopics)

                    // The view model is updated on the main thread; the temp path is set only
                    // after that update returns.
                    withContext(Dispatchers.Main) {
                        homeViewModel.updateTopics(leafTopics)
                    }

                    currentChmFilePath = tempFile.absolutePath
                }
            } catch (e: Exception) {
                Log.e("HomeFragment", "Error loading CHM file", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "加载文件失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    private fun loadChmFileFromUri(uri: Uri) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // If openInputStream returns null, the block is skipped with no topics and no
                // toast.
                requireContext().contentResolver.openInputStream(uri)?.use { inputStream ->
                    val tempFile =
                        File(requireContext().filesDir, "temp_${System.currentTimeMillis()}.chm")
                    tempFile.outputStream().use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }

                    // An empty or missing copy is rejected before parsing; the thrown IOException
                    // reaches the catch below and shows the failure toast.
                    if (!tempFile.exists() || tempFile.length() <= 0) {
                        throw IOException("Failed to create valid CHM file")
                    }

                    // 处理CHM文件
                    val chmFile = ChmFile.getInstance(tempFile.absolutePath)
                    val leafTopics = mutableListOf<ChmTopic>()
                    collectLeafTopics(chmFile.getTopicsTree(), leafTopics)

                    withContext(Dispatchers.Main) {
                        homeViewModel.updateTopics(leafTopics)
                    }

                    currentChmFilePath = tempFile.absolutePath
                }
            } catch (e: Exception) {
                Log.e("HomeFragment", "Error loading CHM file", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "加载文件失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    /**
     * Depth-first in child order; only nodes without children become topics, so a root with
     * children A (a leaf) and B (holding B1 and B2) gives [A, B1, B2]. A null tree adds nothing.
     */
    private fun collectLeafTopics(
        tree: ChmTopicsTree?,
        leafTopics: MutableList<ChmTopic>
    ) {
        tree ?: return

        if (tree.children.isEmpty()) {
            leafTopics.add(ChmTopic(
                title = tree.title,
                path = tree.path
            ))
        } else {
            tree.children.forEach { child ->
                collectLeafTopics(child, leafTopics)
            }
        }
    }
    private fun preloadAllContent(
        topics: List<ChmTopic>,
        chmFilePath: String,
        completionHandler: (String) -> Unit
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            // ChmFile.getInstance is called once per topic; a topic that throws or returns null
            // content is skipped, and only throwing topics are logged, so the output can silently
            // lack topics.
            val allContent = buildString {
                topics.forEach { topic ->
                    try {
                        val chmFile = ChmFile.getInstance(chmFilePath)
                        val ui = chmFile.resolveObject(topic.path)
                        val content = chmFile.retrieveObjectAsString(ui)
                        if (content != null) {
                            // 添加标题
                            append("<h1>${topic.title}</h1>")
                            // 添加内容
                            append(content)
                        }
                    } catch (e: Exception) {
                        Log.e("HomeFragment", "Error loading topic: ${topic.title}", e)
                    }
                }
            }

            // The handler touches the WebView, so it is called on the main thread.
            withContext(Dispatchers.Main) {
                completionHandler(allContent)
            }
        }
    }
    fun renderAllContentToWebView(allContent: String) {
        // With a null base URL, relative links and images in the topic HTML have no CHM location
        // to resolve against.
        webView.loadDataWithBaseURL(null, allContent, "text/html", "UTF-8", null)
    }
    fun saveWebViewContentAsPdf() {
        // The as? cast means a missing print service makes the whole call do nothing.
        val printManager = requireContext().getSystemService(Context.PRINT_SERVICE) as? PrintManager
        // These attributes preset A4 paper, 300 dpi and no margins in the system print dialog,
        // where the user can still choose to save as PDF.
        printManager?.print(
            "CHM_Document",
            webView.createPrintDocumentAdapter("CHM_Document"),
            PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(PrintAttributes.Resolution("id", "print", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build()
        )
    }
}
