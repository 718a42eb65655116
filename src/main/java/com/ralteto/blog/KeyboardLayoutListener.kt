/*
 * On each global layout pass, works out whether the soft keyboard is open from how far the visible
 * display frame falls short of the bottom of the decor view. While the keyboard is open, the
 * fragment container has no bottom margin and the bottom navigation is moved down by the keyboard
 * height. While it is closed, the margin equals the navigation height and the translation goes
 * back to 0.
 */
package com.ralteto.blog

import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.FrameLayout

class KeyboardLayoutListener(private val activity: MainActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val rect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
        val screenHeight = activity.window.decorView.height
        // For example, a 2400 px window with a visible bottom at 1500 gives 900 px, which is above
        // the 360 px threshold, so the keyboard counts as shown.
        val keypadHeight = screenHeight - rect.bottom

        // The keyboard counts as shown when it covers more than 15% of the window
        val isKeyboardVisible = keypadHeight > screenHeight * 0.15

        val binding = activity.binding

        val params = binding.fragmentContainer.layoutParams as FrameLayout.LayoutParams
        val targetBottomMargin = if (isKeyboardVisible) {
            0
        } else {
            binding.bottomNavigation.height
        }

        // The margin is written only on change, because assigning layoutParams requests a new
        // layout, which would fire this listener again.
        if (params.bottomMargin != targetBottomMargin) {
            params.bottomMargin = targetBottomMargin
            binding.fragmentContainer.layoutParams = params
        }

        val biasOffset = if (isKeyboardVisible) {
            keypadHeight.toFloat()
        } else {
            0f
        }
        if (binding.bottomNavigation.translationY != biasOffset) {
            binding.bottomNavigation.translationY = biasOffset
        }
    }
}
