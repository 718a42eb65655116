package com.ralteto.blog

import android.app.Dialog
import android.view.View

/**
 * Click handler for dialogs: every mode, 4 (cancelling an app launch) included, just dismisses.
 */
internal class DialogDismissListener(
    private val dialog: Dialog,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0, 1, 2, 3, 5, 6 -> dialog.dismiss()
            4 -> dialog.dismiss()
            else -> dialog.dismiss()
        }
    }
}
