package com.ralteto.blog.ui.about

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralteto.blog.DialogDismissListener
import com.ralteto.blog.MainActivity
import com.ralteto.blog.R
import com.ralteto.blog.UpdateDialogClickListener

/**
 * mode 0 shows the navigation again and pops the parent fragment manager. Any other mode opens the
 * full-screen dialog_privacy dialog (the launch statistics).
 */
class DebugClickListener(
    private val fragment: DebugFragment,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                (fragment.activity as? MainActivity)?.setNavigationHidden(false)
                fragment.parentFragmentManager.popBackStack()
            }
            else -> {
                (fragment.activity as? MainActivity)?.let { mainActivity ->
                    try {
                        val dialog = Dialog(mainActivity)
                        val dialogView = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_privacy, null)
                        dialog.setContentView(dialogView)
                        dialog.setCanceledOnTouchOutside(true)
                        // The dialog fills the window over a transparent background.
                        dialog.window?.apply { setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); setBackgroundDrawableResource(android.R.color.transparent) }
                        dialogView.findViewById<TextView>(R.id.btnClose)?.setOnClickListener(DialogDismissListener(dialog, 2))
                        dialogView.findViewById<View>(R.id.btnCheckUpdate)?.setOnClickListener(UpdateDialogClickListener(mainActivity, dialog, dialogView))
                        dialog.show()
                        // doFetchStats runs after show() and receives both the dialog and its root
                        // view. Any exception in building or showing the dialog is swallowed, and
                        // the click then does nothing.
                        MainActivity.doFetchStats(dialog, dialogView)
                    } catch (e: Exception) {}
                }
            }
        }
    }
}
