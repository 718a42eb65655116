package com.ralteto.blog

import android.view.View

/**
 * Click handler for ExternalWebViewFragment: mode 1 retries the failed URL, and every other mode
 * pops the parent fragment manager's back stack.
 */
internal class ExternalWebViewClickListener(
    private val fragment: ExternalWebViewFragment,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0, 2 -> fragment.parentFragmentManager.popBackStack()
            1 -> {
                val url = fragment.errorUrl
                // With no recorded errorUrl, the click does nothing.
                if (url != null) {
                    // The flag is reset before reloading so the new attempt starts with failure
                    // cleared.
                    fragment.loadFailed = false
                    fragment.webView.loadUrl(url)
                }
            }
            else -> fragment.parentFragmentManager.popBackStack()
        }
    }
}
