/*
 * Shows the leaf topics of a CHM help file as a list and sends taps either to a payment screen or
 * to a topic viewer. The fragment arguments pick the source: an asset name is copied into a temp
 * file in the cache, or a content Uri is streamed into one. Either way the file is parsed with
 * ChmFile, its topics tree is flattened into leaves, and the result is posted to Home3ViewModel on
 * the main thread, whose topics LiveData feeds the adapter. The payed flag, read in onCreateView,
 * only matters for Uri-loaded topics; the adapter used for assets always opens payFragment.
 */
package com.gallabex.muban.page1

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gallabex.chm.R
import com.gallabex.chm.SharePayed
import com.gallabex.chm.databinding.FragmentHome3Binding
import com.gallabex.muban.jchmlib.ChmFile
import com.gallabex.muban.jchmlib.ChmTopicsTree
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Home3Fragment : Fragment() {
    /**
     * Path of the temp copy, assigned on the IO coroutine after the topics have been posted, so it
     * is null until then.
     */
    private var currentChmFilePath: String? = null
    private var _binding: FragmentHome3Binding? = null
    lateinit var recyclerView: RecyclerView
    private lateinit var adapter: TopicsAdapter
    /**
     * Assigned right after the load is launched, not when it finishes.
     */
    var builtIn: Boolean=false//true为内置，false是外部载入
    var payed=false

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    lateinit var homeViewModel:Home3ViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // ViewModelProvider(this) scopes the model to the fragment, so posted topics survive
        // re-creation of the view.
        homeViewModel =
            ViewModelProvider(this).get(Home3ViewModel::class.java)

        _binding = FragmentHome3Binding.inflate(inflater, container, false)
        val root: View = binding.root

        homeViewModel.text.observe(viewLifecycleOwner) {
        }

        //收费代码段
        // Read once per view creation; any non-blank stored value counts as paid, and a missing or
        // blank one as unpaid.
        payed = !SharePayed.getString("payed",requireContext()).isNullOrBlank()


        return root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.topicsRecyclerView3)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // Starts empty and is refilled through the topics observer; its tap handler ignores the
        // chosen topic.
        adapter = TopicsAdapter(emptyList()) { selectedTopic ->
            findNavController().navigate(R.id.payFragment)
        }
        recyclerView.adapter = adapter

        // 观察 LiveData，更新 RecyclerView
        homeViewModel.topics.observe(viewLifecycleOwner) { topics ->
            adapter.updateData(topics)
        }

        // 从 arguments 获取 ChmFile 的 URI
        arguments?.let { bundle ->
            if(bundle.getString("type") == "1"){
                // Type "1" means an asset name, defaulting to "test.chm". Any other or missing
                // type reads "fileUri", and if that is missing nothing loads.
                val fileName = bundle.getString("name","test.chm")
                loadChmFile(fileName)
                builtIn = true
                Log.d("Home3Fragment", fileName)
            }
            else {
                val fileUri = bundle.getString("fileUri")
                fileUri?.let { uriString ->
                    val uri = Uri.parse(uriString)
                    loadChmFileFromUri(uri)
                    builtIn = false
                    Log.d("Home3Fragment", uriString)
                }
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
    /**
     * ChmFile.getInstance takes a path, so the asset is first copied to disk. arguments are
     * cleared as soon as the coroutine is launched, so a re-created view sees no "type" or
     * "fileUri" and loads nothing again.
     */
    private fun loadChmFile(fileName:String) {
        // If the fragment detaches before requireContext runs, it throws IllegalStateException,
        // and the catch below logs it.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 从 assets 中读取 chm 文件
                requireContext().assets.open(fileName).use { inputStream ->
                    // 创建一个临时文件来保存 assets 中的 chm 文件
                    val tempFile = File.createTempFile("temp", ".chm", requireContext().cacheDir)
                    FileOutputStream(tempFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }

                    val chmFile = ChmFile.getInstance(tempFile.absolutePath)

                    // 解析目录树并将叶子节点添加到 leafTopics 列表中
                    val leafTopics = mutableListOf<ChmTopic>()
                    // Starts at the tree root; a null tree adds nothing and yields an empty list.
                    collectLeafTopics(chmFile.topicsTree, leafTopics)
                    Log.d("Home3Fragment", "Number of topics collected: ${leafTopics.size}")
                    // 更新 UI
                    withContext(Dispatchers.Main) {
                        // The ViewModel is updated on Main because LiveData observers run there.
                        homeViewModel.updateTopics(leafTopics) // 在ViewModel中更新主题数据
                        Log.d("Home3Fragment", "Topics updated, size: ${leafTopics.size}")
                    }
                    currentChmFilePath = tempFile.absolutePath

                    // 删除临时文件
                    tempFile.deleteOnExit()
                }
            }
            catch (e: Exception) {
                Log.e("Home3Fragment", "Error loading CHM file", e)
            }
        }

        // 确保这里是清空不再需要的 URI
        arguments?.clear()
    }

    private fun loadChmFileFromUri(uri: Uri) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 使用 ContentResolver 来获取 URI 对应的文件输入流
                val inputStream = requireContext().contentResolver.openInputStream(uri)
                // openInputStream may return null; then the whole block is skipped without any
                // log.
                inputStream?.use { stream ->

                    // 创建一个临时文件来保存流中的数据
                    val tempFile = File.createTempFile("temp", ".chm", requireContext().cacheDir)
                    FileOutputStream(tempFile).use { outputStream ->
                        val buffer = ByteArray(1024)
                        var bytesRead: Int
                        // 读取流中的数据并写入临时文件
                        while (stream.read(buffer).also { bytesRead = it } != -1) {
                            // Only bytesRead bytes are written because the last read can fill part
                            // of the buffer: a 2500-byte stream writes 1024, 1024, then 452.
                            outputStream.write(buffer, 0, bytesRead)
                        }
                    }

                    // 确保文件存在且不为空
                    if (tempFile.exists() && tempFile.length() > 0) {
                        // 初始化 ChmFile 对象
                        val chmFile = ChmFile.getInstance(tempFile.absolutePath)

                        // The file is parsed only when the copy exists and is non-empty.
                        val leafTopics = mutableListOf<ChmTopic>()
                        collectLeafTopics(chmFile.topicsTree, leafTopics)

                        // 在 UI 线程更新 UI
                        withContext(Dispatchers.Main) {
                            // This replacement adapter decides by payed: topics loaded from a Uri
                            // open chmFragment with the topic and file paths when payed is true, otherwise
                            // payFragment. The observer on topics keeps feeding the adapter field,
                            // which is no longer the one attached.
                            recyclerView.adapter = TopicsAdapter(leafTopics) { selectedTopic ->
                                if(payed){
                                    findNavController().navigate(R.id.chmFragment,
                                        bundleOf("path" to selectedTopic.path, "chmFilePath" to currentChmFilePath)
                                    )
                                }
                                else{
                                    findNavController().navigate(R.id.payFragment)
                                }
                            }
                            homeViewModel.updateTopics(leafTopics)
                        }
                        // Assigned after the adapter is installed, so taps made before this line
                        // pass a null chmFilePath.
                        currentChmFilePath = tempFile.absolutePath
                        // 删除临时文件
                        tempFile.deleteOnExit()
                    } else {
                        // The empty temp file is left in the cache directory.
                        Log.e("Home3Fragment", "Failed to create a valid CHM file from URI: $uri")
                    }
                }
            } catch (e: IOException) {

                // IOException is caught before Exception, since the general branch would otherwise
                // take it first.
                Log.e("Home3Fragment", "Error accessing CHM file from URI", e)
            } catch (e: Exception) {
                // 捕获其他可能的异常，如解析错误等
                Log.e("Home3Fragment", "General error loading CHM file from URI", e)
            }
        }
    }

    /**
     * Walks the tree depth-first in child order and adds only nodes without children. For a root
     * with children A (children a1, a2) and B (no children), the list becomes a1, a2, B. A root
     * with no children is added itself.
     */
    private fun collectLeafTopics(node: ChmTopicsTree?, leafTopics: MutableList<ChmTopic>) {
        if (node == null) return

        if (node.children.isEmpty()) {
            leafTopics.add(ChmTopic(node.title, node.path))
        } else {
            node.children.forEach { child ->
                collectLeafTopics(child, leafTopics)
            }
        }
        // Logged on every call, including inner nodes, so the count shown grows as the recursion
        // proceeds.
        Log.d("Home3Fragment", "Collected leaf topics: ${leafTopics.size}")
    }

}
