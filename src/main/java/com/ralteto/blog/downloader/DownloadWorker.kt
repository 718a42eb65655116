/*
 * Runs one of two background jobs chosen by the constructor: a HEAD request that reports a
 * download's size to the dialog, or decoding a base64 data: URL into a file. The fields are shared
 * by both jobs and cast back in run, so each holds a different type per mode. The save job posts
 * each outcome exactly once to the manager's handler as a (path, error) pair, where an empty path
 * means failure.
 */
package com.ralteto.blog.downloader

import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class DownloadWorker : Runnable {
    /**
     * 0 is the size probe; run treats any other value, 1 here, as the base64 save.
     */
    private val mode: Int
    private val url: String
    private val owner: Any?
    private val fileNameOrView: Any?
    private val taskOrLayout: Any?

    constructor(manager: DownloadManager, url: String, fileName: String, task: DownloadTask) {
        this.mode = 1
        this.owner = manager
        this.url = url
        this.fileNameOrView = fileName
        this.taskOrLayout = task
    }

    constructor(url: String, handler: BrowserDownloadHandler, tvFileSize: TextView, layoutFileInfo: View) {
        this.mode = 0
        this.url = url
        this.owner = handler
        this.fileNameOrView = tvFileSize
        this.taskOrLayout = layoutFileInfo
    }

    override fun run() {
        when (mode) {
            0 -> {
                val handler = owner as BrowserDownloadHandler
                val tvFileSize = fileNameOrView as TextView
                val layoutFileInfo = taskOrLayout as View
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.requestMethod = "HEAD"
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36")
                    conn.connect()
                    // contentLength is -1 when the server sends no length, so the size row stays
                    // hidden, as it does on any network error.
                    val total = conn.contentLength.toLong()
                    conn.disconnect()
                    if (total > 0) {
                        // Views are only touched on the UI thread, through runOnUiThread.
                        handler.activity?.runOnUiThread(FileSizeUpdater(tvFileSize, handler, total, layoutFileInfo))
                    }
                } catch (e: Exception) {
                    // 静默忽略
                }
            }
            else -> {
                val manager = owner as DownloadManager
                val fileName = fileNameOrView as String
                val task = taskOrLayout as DownloadTask

                // 非 data: URL 时 result 为 null，按失败处理
                var result: Pair<String, String>? = null
                if (url.startsWith("data:", ignoreCase = true)) {
                    try {
                        // substringAfter returns the whole URL when "base64," is absent, so
                        // equality means there is no payload and a null result is posted, which
                        // TaskResultUpdater reports as a decoding failure.
                        val base64Data = url.substringAfter("base64,", url)
                        if (base64Data == url) {
                            postResult(manager, task, result)
                            return
                        }
                        val bytes = Base64.decode(base64Data, Base64.DEFAULT)
                        val dir = manager.engine.getDownloadDir()
                        if (!dir.isDirectory) {
                            result = Pair("", "下载目录不可用: ${dir.absolutePath}")
                            postResult(manager, task, result)
                            return
                        }
                        val file = File(dir, fileName)
                        val parentDir = file.parentFile
                    // This matters only when fileName contains a separator; otherwise the parent
                    // is dir itself.
                    if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                        result = Pair("", "无法创建目录: ${parentDir.absolutePath}")
                        postResult(manager, task, result)
                        return
                    }
                    file.outputStream().use { out -> out.write(bytes) }
                        result = Pair(file.absolutePath, "")
                    } catch (e: Exception) {
                        Log.e("DownloadManager", "保存 Base64 数据失败", e)
                        // Both Base64.decode errors on malformed input and file write errors end
                        // up here.
                        result = Pair("", e.message ?: "未知错误")
                    }
                }
                postResult(manager, task, result)
            }
        }
    }

    private fun postResult(manager: DownloadManager, task: DownloadTask, result: Pair<String, String>?) {
        manager.handler.post(TaskResultUpdater(manager, task, result, 0))
    }
}
