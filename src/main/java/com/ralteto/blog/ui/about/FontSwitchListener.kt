/*
 * Saves the chosen font setting as soon as the switch changes and then shows a styled dialog that
 * reports the new state. The dialog's title, status, tip and two buttons are filled in from fixed
 * strings, and the status and tip depend on whether the switch was turned on or off. The window is
 * sized to the screen, dimmed behind, and also blurred on newer Android versions. The dismiss
 * button only closes the dialog, while the other button hands the dialog and the fragment to
 * ActionClickListener.
 */
package com.ralteto.blog.ui.about

import android.app.Dialog
import android.content.SharedPreferences
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.ralteto.blog.R

class FontSwitchListener(
    private val preferences: SharedPreferences,
    private val aboutFragment: AboutFragment,
    private val fontSwitch: SwitchCompat
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // commit() writes synchronously, unlike apply(), so the new value has been stored before
        // the dialog is built.
        this.preferences.edit().putBoolean("app_font_enabled", isChecked).commit()
        val dialog = Dialog(this.aboutFragment.requireContext(), R.style.UpdateDialogStyle)
        dialog.setContentView(R.layout.dialog_update_progress)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            // Dialog width is 88% of the screen width; on a 1080 px wide screen that is 950 px.
            setLayout((fontSwitch.resources.displayMetrics.widthPixels * 0.88).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            // Blur-behind needs Android 12 (API S) or later. The edited attributes are assigned
            // back to the window so the flag and the 20 px radius take effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                attributes.apply {
                    flags = flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                    blurBehindRadius = 20
                    attributes = this
                }
            }
            // Dimming is set on every version, so older devices still get a 40% dark scrim without
            // the blur.
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.4f)
        }
        dialog.findViewById<TextView>(R.id.tvDialogTitle)?.text = "\u971e\u9e5c\u6587\u6977\u5b57\u4f53"
        dialog.findViewById<TextView>(R.id.tvDialogStatus)?.text =
            if (isChecked) "\u5df2\u5f00\u542f\u5b57\u4f53\uff0c\u91cd\u542f\u540e\u751f\u6548" else "\u5df2\u5173\u95ed\u5b57\u4f53\uff0c\u91cd\u542f\u540e\u751f\u6548"
        dialog.findViewById<TextView>(R.id.tvDialogTip)?.apply {
            // The tip is shown only when the font is switched off.
            if (isChecked) visibility = View.GONE else {
                text = "\u971e\u9e5c\u6587\u6977\u5b57\u4f53\u66f4\u9002\u914d\u672c\u8f6f\u4ef6\uff0c\u4e0d\u5efa\u8bae\u5173\u95ed"
                visibility = View.VISIBLE
            }
        }
        dialog.findViewById<TextView>(R.id.btnDismiss)?.text = "\u7a0d\u540e\u91cd\u542f"
        dialog.findViewById<TextView>(R.id.btnDismiss)?.setOnClickListener { dialog.dismiss() }
        dialog.findViewById<TextView>(R.id.btnDownload)?.text = "\u7acb\u5373\u91cd\u542f"
        // The dialog is passed along with the fragment, so the listener receives both the open
        // dialog and a way back to the fragment.
        dialog.findViewById<TextView>(R.id.btnDownload)?.setOnClickListener(ActionClickListener(dialog, aboutFragment))
        dialog.show()
    }
}
