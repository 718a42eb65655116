package com.ralteto.blog

import android.app.Dialog
import android.view.View

/**
 * Click handler for dialogs: mode 4 defers to WebViewFragment, and every other mode just
 * dismisses.
 */
internal class DialogDismissListener(
    private val dialog: Dialog,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0, 1, 2, 3, 5, 6 -> dialog.dismiss()
            4 -> WebViewFragment.onCancelLaunchClicked(dialog, v)
            else -> dialog.dismiss()
        }
    }
}
