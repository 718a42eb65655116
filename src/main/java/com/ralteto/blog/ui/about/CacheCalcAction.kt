/*
 * Sets a temporary label, then clears the WebView cache through a short-lived WebView. After 500
 * ms it runs CacheClearedAction on the main looper to recompute the size and show it.
 */
package com.ralteto.blog.ui.about

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView

class CacheCalcAction(val textView: TextView, val fragment: AboutFragment) : () -> Unit {
    override fun invoke() {
        textView.text = "\u8BA1\u7B97\u4E2D\u2026"
        val callback = CacheClearedAction(textView, fragment)
        try {
            WebView(fragment.requireContext()).run {
                clearCache(true)
                destroy()
            }
        } catch (_: Exception) {
        }
        Handler(Looper.getMainLooper()).postDelayed(ActionRunner(callback), 500)
    }
}
