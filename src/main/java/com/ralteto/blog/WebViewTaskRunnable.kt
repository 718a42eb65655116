package com.ralteto.blog

import android.widget.Toast
import com.ralteto.blog.ui.items.ItemsFragment

class WebViewTaskRunnable(private val fragment: ExternalWebViewFragment, private val mode: Int) : Runnable {

    /**
     * Mode 0 shows a toast, mode 1 pops the back stack and later refreshes, mode 2 reveals a stalled page,
     * and any other mode refreshes the current tab.
     */
    override fun run() {
        when (mode) {
            0 -> {
                if (fragment.isAdded) {
                    Toast.makeText(fragment.requireContext(), "当前页面不支持全屏播放", Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                if (fragment.isAdded) {
                    fragment.parentFragmentManager.popBackStack()
                    // The refresh is posted as mode 3, which falls to the else branch, after a 200
                    // ms delay.
                    fragment.mainHandler.postDelayed(WebViewTaskRunnable(fragment, 3), 200)
                }
            }
            2 -> {
                // Reveal the page if neither the web view nor the error layout is showing yet
                if (fragment.progress < 100 && fragment.webView.visibility != android.view.View.VISIBLE && fragment.layoutError.visibility != android.view.View.VISIBLE) {
                    ExternalWebViewFragment.fadeOut(fragment, fragment.progressBar)
                    ExternalWebViewFragment.fadeIn(fragment, fragment.webView)
                }
            }
            else -> {
                val activity = fragment.activity as? MainActivity
                if (activity != null) {
                    val currentFragment = activity.currentFragment
                    if (currentFragment is ItemsFragment) {
                        currentFragment.refresh()
                    } else if (currentFragment is WebViewFragment) {
                        currentFragment.refresh()
                    }
                }
            }
        }
    }
}
