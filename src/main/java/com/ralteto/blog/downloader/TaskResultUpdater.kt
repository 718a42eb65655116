/*
 * Applies a result produced in the background once it runs on the main thread, with first, second
 * and third meaning different things per mode. Mode 0 applies a base64 save result to its task: a
 * non-empty path marks it COMPLETED with the file's length, otherwise FAILED with the given error
 * or a default message. Any other mode puts a banner bitmap into HomeFragment, or on a null bitmap
 * shows failure text only if no banner loaded earlier.
 */
package com.ralteto.blog.downloader

import android.graphics.Bitmap
import android.view.View
import com.ralteto.blog.ui.home.HomeFragment
import java.io.File

class TaskResultUpdater(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val manager = first as DownloadManager
                val task = second as DownloadTask
                // The task is read again by id and copied from that entry, so a task removed
                // meanwhile is ignored and fields changed meanwhile are kept.
                val saved = manager.tasks[task.id] ?: return
                val result = third as Pair<String, String>?
                if (result != null && result.first.isNotEmpty()) {
                    val file = File(result.first)
                    manager.updateTask(saved.copy(
                        filePath = result.first,
                        fileSize = file.length(),
                        downloadedSize = file.length(),
                        status = DownloadStatus.COMPLETED,
                        progress = 100,
                        speed = 0L,
                        completedAt = System.currentTimeMillis()
                    ))
                } else {
                    val error = result?.second ?: "Base64 解码失败"
                    manager.updateTask(saved.copy(status = DownloadStatus.FAILED, speed = 0L, error = error))
                }
            }
            else -> {
                val fragment = third as HomeFragment
                val bitmap = first as Bitmap?
                if (bitmap != null) {
                    fragment.bannerLoaded = true
                    fragment.ivBanner.setImageBitmap(bitmap)
                    fragment.tvBannerStatus.visibility = View.GONE
                } else if (!fragment.bannerLoaded) {
                    fragment.tvBannerStatus.text = "图片加载失败"
                }
            }
        }
    }
}
