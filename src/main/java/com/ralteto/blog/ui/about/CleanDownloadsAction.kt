/*
 * Deletes the given directory and everything in it, then recreates it empty and clears finished
 * DownloadManager tasks. A failing DownloadManager call is ignored, so the toast is shown either
 * way.
 */
package com.ralteto.blog.ui.about

import android.widget.Toast
import com.ralteto.blog.downloader.DownloadManager
import java.io.File

class CleanDownloadsAction(val fragment: AboutFragment, val directory: File) : () -> Unit {
    override fun invoke() {
        AboutFragment.deleteRecursively(directory)
        directory.mkdirs()
        try {
            DownloadManager.getInstance(fragment.requireContext()).clearFinishedTasks()
        } catch (_: Exception) {
        }
        Toast.makeText(
            fragment.requireContext(),
            "\u4E0B\u8F7D\u76EE\u5F55\u5DF2\u6E05\u7406",
            Toast.LENGTH_SHORT
        ).show()
    }
}
