/*
 * Mode 0 writes the download history to preferences under "history" synchronously with commit, and
 * only logs a failure; any other mode clears the manager's postScheduled flag and then calls
 * publishTasks.
 */
package com.ralteto.blog.downloader

import android.util.Log

class HistorySaver(
    private val manager: DownloadManager,
    private val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                try {
                    // Only the 30 newest tasks by createdAt are saved; manager.tasks itself is not
                    // trimmed.
                    val json = manager.gson.toJson(
                        manager.tasks.values
                            .sortedByDescending { it.createdAt }
                            .take(30)
                            .map { DownloadTaskSerializable.fromDownloadTask(it) }
                    )
                    manager.prefs.edit().putString("history", json).commit()
                    Log.d("DownloadManager", "下载历史保存成功")
                } catch (e: Exception) {
                    Log.e("DownloadManager", "保存历史失败", e)
                }
            }
            else -> {
                manager.postScheduled = false
                manager.publishTasks()
            }
        }
    }
}
