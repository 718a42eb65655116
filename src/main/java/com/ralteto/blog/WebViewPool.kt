/*
 * Keeps up to three detached WebViews for reuse. obtain hands out the most recently pooled view,
 * or a new one when the pool is empty. recycle blanks a view and returns it to the pool, or
 * destroys it when the pool is full. warmUp pre-creates one view on the main thread, and clear
 * destroys every pooled view and resets the warm-up flag.
 */
package com.ralteto.blog

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView

object WebViewPool {
    private val pool = ArrayList<WebView>()
    private const val MAX_POOL_SIZE = 3
    private var isWarmed = false

    /**
     * Destroys the pooled WebViews and empties the pool.
     */
    fun clear() {
        pool.forEach { it.destroy() }
        pool.clear()
        isWarmed = false
    }

    fun obtain(context: Context): WebView {
        if (pool.isNotEmpty()) {
            // Taking the last element avoids shifting the list; the view is detached so the caller
            // can attach it elsewhere.
            val view = pool.removeAt(pool.lastIndex)
            try {
                (view.parent as? ViewGroup)?.removeView(view)
            } catch (ignored: Exception) {}
            return view
        }
        return WebView(context)
    }

    fun recycle(view: WebView) {
        // With three views already pooled, the incoming view is destroyed instead of kept.
        if (pool.size >= MAX_POOL_SIZE) {
            view.destroy()
            return
        }
        try {
            view.stopLoading()
            // Blanking the page keeps old content from showing when the view is handed out again.
            view.loadUrl("about:blank")
            (view.parent as? ViewGroup)?.removeView(view)
            pool.add(view)
        } catch (e: Exception) {
            view.destroy()
        }
    }

    fun warmUp(context: Context) {
        if (isWarmed) return
        // Creates one WebView on the main thread ahead of use and keeps it in the pool
        Handler(Looper.getMainLooper()).post {
            try {
                val prewarmView = WebView(context.applicationContext) // Safe application context shield
                prewarmView.settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                pool.add(prewarmView)
                isWarmed = true
            } catch (ignored: Exception) {}
        }
    }
}
