package com.ralteto.blog.ui.items

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.ralteto.blog.AppConfig
import com.ralteto.blog.R

/**
 * Hosts either a web view or an offline list in one container, chosen by AppConfig.offlineMode; only one of
 * the two child fragments is added at a time.
 */
class ItemsFragment : Fragment() {
    var webFragment: WebViewFragmentWithCallback? = null
    var offlineFragment: OfflineItemsFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FrameLayout(requireContext()).apply {
            // A fixed id: child fragments restored after a recreation look their container up by it
            id = R.id.itemsContainer
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Children kept or restored by the child manager are picked up, so switchMode removes them
        webFragment = childFragmentManager.fragments.filterIsInstance<WebViewFragmentWithCallback>().firstOrNull()
        offlineFragment = childFragmentManager.fragments.filterIsInstance<OfflineItemsFragment>().firstOrNull()
        switchMode()
    }

    fun switchMode() {
        val isOffline = AppConfig.offlineMode
        val tx = childFragmentManager.beginTransaction()

        // Remove existing
        webFragment?.let { tx.remove(it) }
        offlineFragment?.let { tx.remove(it) }
        webFragment = null; offlineFragment = null

        if (isOffline) {
            val fragment = OfflineItemsFragment()
            // view!! throws if called before onCreateView or after onDestroyView, so switchMode
            // must run only while the view exists.
            tx.add(view!!.id, fragment)
            offlineFragment = fragment
        } else {
            val fragment = WebViewFragmentWithCallback().apply {
                // The URL is read lazily when the web fragment asks for it, so a change to
                // AppConfig.useRemoteUrls or AppConfig.itemsBaseUrl after creation is still seen.
                urlProvider = {
                    if (AppConfig.useRemoteUrls) AppConfig.itemsBaseUrl
                    else "https://blog.example/items/"
                }
            }
            tx.add(view!!.id, fragment)
            webFragment = fragment
        }
        tx.commit()
    }

    fun refresh() {
        if (AppConfig.offlineMode) {
            // Simply recreate offline fragment
            val currentOffline = offlineFragment ?: return
            val tx = childFragmentManager.beginTransaction()
            tx.remove(currentOffline)
            tx.commit()
            // Running the removal now keeps the old and new offline fragments from sitting in the
            // container together.
            childFragmentManager.executePendingTransactions()

            val newFragment = OfflineItemsFragment()
            val tx2 = childFragmentManager.beginTransaction()
            tx2.add(view!!.id, newFragment)
            tx2.commit()
            offlineFragment = newFragment
        } else {
            webFragment?.refresh()
        }
    }

    override fun onPause() {
        super.onPause()
        webFragment?.webView?.onPause()
        // Flushing on pause persists web cookies in case the process is killed while in the
        // background.
        CookieManager.getInstance().flush()
    }

    override fun onResume() {
        super.onResume()
        webFragment?.webView?.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // References are cleared with the view; onViewCreated picks up the children that the child
        // manager still holds, so the next switchMode removes them.
        webFragment = null
        offlineFragment = null
    }
}
