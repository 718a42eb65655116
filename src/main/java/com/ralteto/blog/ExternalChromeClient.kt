/*
 * Passes WebView progress, title and file-chooser events to the fragment. Each progress value
 * becomes the target of a fresh ProgressAnimation on mainHandler, and it may reveal the WebView or
 * bring back the bar. Chooser requests go through the fragment's fileChooserLauncher, whose result
 * handler answers the stored callback.
 */
package com.ralteto.blog

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

// ==========================================================================
//  ExternalChromeClient — progress, title, file upload
// ==========================================================================

class ExternalChromeClient(private val fragment: ExternalWebViewFragment) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        val f = fragment
        // After a main-frame failure, progress is ignored so the bar stays hidden behind the error
        // layout.
        if (f.loadFailed) return
        f.progress = newProgress
        // The previous chain is removed before a new one is posted, so only one runnable steps the
        // bar.
        f.progressAnimation?.let { f.mainHandler.removeCallbacks(it) }
        f.progressAnimation = ProgressAnimation(f)
        f.mainHandler.post(f.progressAnimation!!)
        // Show WebView once real content starts rendering
        if (newProgress >= 30 && f.webView.visibility != View.VISIBLE && f.layoutError.visibility != View.VISIBLE) {
            // At 30 or more, the WebView is revealed before the page finishes, unless the error
            // layout is up.
            ExternalWebViewFragment.fadeIn(f, f.webView)
        }
        // Bring the progress bar back if it was faded out
        if (f.progressBar.alpha == 0f) {
            // Alpha exactly 0 means onPageFinished faded the bar out; later progress from the same
            // page brings it back.
            ExternalWebViewFragment.fadeIn(f, f.progressBar)
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        title?.let { fragment.tvTitle.text = it }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // Custom (fullscreen) views are not supported; dismiss immediately
        callback?.onCustomViewHidden()
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        val f = fragment
        // Only one request can be pending, so an unanswered earlier callback gets null before
        // being replaced.
        f.filePathCallback?.onReceiveValue(null)
        f.filePathCallback = filePathCallback
        // Without params, a generic chooser for any openable file type is used, allowing several
        // files.
        val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        try {
            f.fileChooserLauncher.launch(intent)
        } catch (_: Exception) {
            // If the launch throws, the callback gets null at once so the page is not left
            // waiting.
            f.filePathCallback?.onReceiveValue(null)
            f.filePathCallback = null
        }
        // Returning true tells the WebView this client owns the callback and will answer it.
        return true
    }
}
