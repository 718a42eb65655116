/*
 * Shows a formatted download size in the dialog and reveals its file-info row; DownloadWorker
 * posts it to the UI thread.
 */
package com.ralteto.blog.downloader

import android.view.View
import android.widget.TextView

class FileSizeUpdater(
    private val sizeView: TextView,
    private val handler: BrowserDownloadHandler,
    private val size: Long,
    private val infoLayout: View
) : Runnable {
    override fun run() {
        sizeView.text = BrowserDownloadHandler.formatFileSize(size)
        infoLayout.visibility = View.VISIBLE
    }
}
