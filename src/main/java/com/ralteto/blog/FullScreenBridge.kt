/*
 * Receives calls from page JavaScript under the name "Android" when the injected script blocks a
 * fullscreen request, and shows a short toast. The call arrives off the main thread, so the toast
 * is posted to the fragment's mainHandler.
 */
package com.ralteto.blog

import android.webkit.JavascriptInterface
import android.widget.Toast

// ==========================================================================
//  FullScreenBridge — JavaScript interface for fullscreen detection
// ==========================================================================

/**
 * JavaScript interface to detect when fullscreen API requests are blocked.
 */
class FullScreenBridge(private val fragment: ExternalWebViewFragment) {
    /** Fired when JS tries to request fullscreen and we block it */
    @JavascriptInterface
    fun onFullScreenBlocked() {
        // Double-check fragment is still attached before posting to UI thread
        if (!fragment.isAdded) return
        // isAdded is checked again inside the task because the fragment can detach between posting
        // and running.
        fragment.mainHandler.post {
            if (fragment.isAdded) {
                Toast.makeText(
                    fragment.requireContext(),
                    "全屏功能暂不可用",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
