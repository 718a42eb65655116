/*
 * Shows DownloadManager's tasks in a RecyclerView and turns each row button into a manager call
 * keyed by task id. onCreateView builds the list and adapter. onViewCreated fetches the manager
 * singleton and observes its tasks, so the manager must be set before any row action arrives.
 * Opening a finished file resolves a content URI through the FileProvider and picks a MIME type
 * before starting a viewer.
 */
package com.ralteto.blog.downloader

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralteto.blog.BuildConfig
import com.ralteto.blog.databinding.FragmentDownloaderBinding

/**
 * 下载页：列出 DownloadManager 的任务，行内按钮经 DownloadActionListener 回到这里。
 */
class DownloadFragment : Fragment(), DownloadViewHolder.DownloadActionListener {

    lateinit var recyclerView: RecyclerView
    private val adapter = DownloadAdapter(this)
    private lateinit var manager: DownloadManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentDownloaderBinding.inflate(inflater, container, false)
        recyclerView = binding.recyclerView
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        manager = DownloadManager.getInstance(requireContext())
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed, not the
        // fragment. adapter.itemCount is read before submitList applies the list, so
        // DeferredAction gets the old size along with the new list.
        manager.tasksLiveData.observe(viewLifecycleOwner) { list ->
            // 新任务排在最前：列表变长后滚回顶部
            adapter.submitList(list, DeferredAction(adapter.itemCount, 1, list, this))
        }
    }

    // The first button's label follows the state (暂停 / 继续 / 开始), so on a paused or queued
    // task it continues the download.
    override fun onPause(taskId: String) {
        // An id missing from the map gives a null status, which takes the pause branch.
        val status = manager.tasks[taskId]?.status
        if (status == DownloadStatus.PAUSED || status == DownloadStatus.QUEUED) manager.resumeDownload(taskId)
        else manager.pauseDownload(taskId)
    }

    override fun onResume(taskId: String) = manager.resumeDownload(taskId)

    override fun onRetry(taskId: String) = manager.retryDownload(taskId)

    override fun onCancel(taskId: String) = manager.cancelDownload(taskId)

    override fun onDelete(taskId: String) = manager.deleteDownload(taskId)

    /** Opens the finished file through the FileProvider; an APK goes to the package installer. */
    override fun onOpen(taskId: String) {
        val file = manager.getCompletedFile(taskId)
        // A null file leaves nothing to open, so the task is flagged through markFileMissing and
        // the method stops.
        if (file == null) {
            manager.markFileMissing(taskId)
            return
        }
        val ctx = requireContext()
        // The authority must match the provider declared for this application id; otherwise
        // getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(ctx, "${BuildConfig.APPLICATION_ID}.fileprovider", file)
        val type = if (manager.tasks[taskId]?.isApk == true) "application/vnd.android.package-archive"
            else MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        // The read grant lets the receiving app open the content URI, which it couldn't reach
        // otherwise.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show()
        }
    }
}
