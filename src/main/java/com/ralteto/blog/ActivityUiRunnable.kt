/*
 * Carries out one UI action on the activity, chosen by kind: hiding the overlay, clearing the
 * overlayDismissed flag, adding a blurred placeholder to the overlay container, preloading three
 * tab fragments as hidden, or matching the fragment container's bottom margin to the navigation
 * bar height (any kind above 3). Each branch reads and writes the activity's binding and shared
 * fields directly, so it must run on the main thread.
 */
package com.ralteto.blog

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

class ActivityUiRunnable(
    private val activity: MainActivity,
    private val kind: Int
) : Runnable {
    
    override fun run() {
        when (kind) {
            0 -> {
                // hideOverlay
                activity.binding.overlayContainer.visibility = View.GONE
                activity.overlayDismissed = false
            }
            1 -> {
                // reset flag only
                activity.overlayDismissed = false
            }
            2 -> {
                // captureOverlaySnapshot
                if (activity.isDestroyed || activity.isFinishing) return
                val existing = activity.overlayView
                // If a snapshot is already in this container, the call does nothing.
                if (existing?.parent == activity.binding.overlayContainer) return
                
                // 移除旧的快照
                existing?.let { (it.parent as? ViewGroup)?.removeView(it) }
                
                val w = activity.binding.overlayContainer.width
                val h = activity.binding.overlayContainer.height
                // A container that has not been measured reports a size of 0, so nothing is added
                // until after layout.
                if (w <= 0 || h <= 0) return

                // 创建占位 View
                val placeholderView = View(activity.binding.overlayContainer.context)
                placeholderView.layoutParams = FrameLayout.LayoutParams(w, h)
                placeholderView.setBackgroundResource(R.drawable.overlay_placeholder_bg)
                placeholderView.outlineProvider = ViewOutlineProvider.BACKGROUND
                placeholderView.clipToOutline = true
                
                // Blur needs API 31; older devices get the plain placeholder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    placeholderView.setRenderEffect(RenderEffect.createBlurEffect(20f, 20f, Shader.TileMode.CLAMP))
                }

                // 添加占位 View 到 overlayContainer
                activity.overlayView = placeholderView
                // Index 0 keeps the placeholder beneath the container's other children.
                activity.binding.overlayContainer.addView(placeholderView, 0)

            }
            3 -> {
                // preloadFragments
                if (activity.isFinishing) return
                val fm = activity.supportFragmentManager
                val fragmentsToPreload = listOf(R.id.navigation_home, R.id.navigation_blog, R.id.navigation_items)
                for (id in fragmentsToPreload) {
                    // Cached ids are skipped, so repeated runs add each fragment only once.
                    if (!activity.fragmentCache.containsKey(id)) {
                        val frag = MainActivity.createFragment(id)
                        activity.fragmentCache[id] = frag
                        val txn = fm.beginTransaction()
                        txn.add(R.id.fragmentContainer, frag, "preload_$id")
                        // 隐藏，不添加回退栈
                        txn.hide(frag)
                        // The commit is asynchronous and skips the back stack, so Back cannot undo
                        // the preload.
                        txn.commit()
                    }
                }
            }
            else -> {
                // syncNavBarHeight
                val navParams = activity.binding.fragmentContainer.layoutParams as FrameLayout.LayoutParams
                // A navigation bar that has not been laid out has height 0, which gives a margin
                // of 0.
                navParams.bottomMargin = activity.binding.bottomNavigation.height
                activity.binding.fragmentContainer.layoutParams = navParams
            }
        }
    }
}
