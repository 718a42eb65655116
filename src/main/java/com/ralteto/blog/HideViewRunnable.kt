package com.ralteto.blog

import android.view.View

class HideViewRunnable(private val view: View, private val callback: (() -> Unit)?, private val mode: Int) : Runnable {

    /**
     * Mode 0 hides the view at once and runs the callback; other modes, the end of a fade-out, do
     * the same.
     */
    override fun run() {
        when (mode) {
            0 -> {
                view.visibility = android.view.View.GONE
                callback?.invoke()
            }
            else -> HideViewRunnable(view, callback, 0).run()
        }
    }
}
