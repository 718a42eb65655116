/*
 * Handles a click by acting on the cached fragment for tabId and then hiding the overlay. Kind 0
 * refreshes an ItemsFragment or a WebViewFragment; any other kind resets a WebViewFragment or
 * refreshes an ItemsFragment.
 */
package com.ralteto.blog

import android.view.View
import com.ralteto.blog.ui.items.ItemsFragment

class TabRefreshClickListener(
    private val target: MainActivity,
    private val tabId: Int,
    private val kind: Int // 0=refresh, 1=reset
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            0 -> { // Refresh
                val fragment = target.fragmentCache[tabId]
                if (fragment is ItemsFragment) {
                    fragment.refresh()
                } else if (fragment is WebViewFragment) {
                    fragment.refresh()
                }
                target.hideOverlay()
            }
            else -> { // Reset
                // If a tab has no cached fragment, or one of another type, that fragment is left
                // alone and only the overlay is hidden.
                val fragment = target.fragmentCache[tabId]
                if (fragment is WebViewFragment) {
                    fragment.reset()
                } else if (fragment is ItemsFragment) {
                    fragment.refresh()
                }
                target.hideOverlay()
            }
        }
    }
}
