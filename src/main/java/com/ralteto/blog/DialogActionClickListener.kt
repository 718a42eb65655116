/*
 * Serves as the click listener for two different dialogs, with the behaviour chosen by a mode code
 * that the public constructors set. Mode 0 is the browser prompt of the external web view: it
 * opens the configured URL and leaves the page. Mode 1 is the offline items copy dialog: it copies
 * a command to the clipboard. The untyped target, anchor and extra fields are cast back in onClick
 * to the types the matching constructor took, so each mode and its argument order must stay in
 * step.
 */
package com.ralteto.blog

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.ralteto.blog.ui.items.OfflineItemsFragment

class DialogActionClickListener private constructor(private val mode: Int, private val dialog: Dialog, private val target: Any, private val anchor: Any, private val extra: Any) : View.OnClickListener {

    constructor(dialog: Dialog, qqAuthConfig: AppConfig.QQAuthConfig, activity: FragmentActivity, fragment: ExternalWebViewFragment) : this(0, dialog, qqAuthConfig, activity, fragment)

    constructor(fragment: OfflineItemsFragment, cmdText: TextView, copyBtn: Button, dialog: Dialog) : this(1, dialog, fragment, cmdText, copyBtn)

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val qqConfig = target as AppConfig.QQAuthConfig
                val activity = anchor as FragmentActivity
                val fragment = extra as ExternalWebViewFragment
                // The dialog closes before the launch. A failed launch only shows a toast, and the
                // fragment is popped either way.
                dialog.dismiss()
                val url = qqConfig.browserUrl
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    Toast.makeText(activity, "无法打开浏览器", Toast.LENGTH_SHORT).show()
                }
                // parentFragmentManager throws once the fragment is detached, so the pop runs only
                // while the fragment is added.
                if (fragment.isAdded) {
                    fragment.parentFragmentManager.popBackStack()
                }
            }
            else -> {
                val fragment = target as OfflineItemsFragment
                val cm = fragment.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the text view's text as it reads at click time under the label command,
                // then marks the button as copied before closing the dialog.
                cm.setPrimaryClip(ClipData.newPlainText("command", (anchor as TextView).text.toString()))
                (extra as Button).text = "✓ 已复制"
                dialog.dismiss()
            }
        }
    }
}
