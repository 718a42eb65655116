package com.ralteto.blog.downloader

import android.content.Context
import android.webkit.WebView
import com.ralteto.blog.DownloadDialogListener
import com.ralteto.blog.MainActivity

/**
 * Web tabs hand their WebView's downloads here: each one opens the confirm dialog
 * (DownloadDialogListener mode 1), whose confirm card starts the task in DownloadManager.
 */
class BrowserDownloadHandler(val context: Context, val activity: MainActivity?) {

    /** The WebView whose download is being confirmed; the confirm listener reads its page URL as referer. */
    var webView: WebView? = null

    fun attachToWebView(webView: WebView) {
        this.webView = webView
        webView.setDownloadListener(DownloadDialogListener(1, this))
    }

    companion object {
        fun formatFileSize(bytes: Long): String = DownloadViewHolder.formatSize(bytes)

        /** "" when the MIME type is unknown. */
        fun getExtensionForMimeType(mimeType: String): String = DownloadManager.extensionForMimeType(mimeType)
    }
}
