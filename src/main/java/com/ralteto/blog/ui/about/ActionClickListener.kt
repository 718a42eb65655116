/*
 * Dispatches three kinds of About-screen clicks: asking to clear the cache, closing a dialog and
 * then running a callback, and restarting the app. The secondary constructor is the shorthand for
 * the restart case.
 */
package com.ralteto.blog.ui.about

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView

/**
 * owner and payload change meaning with action. 0 takes AboutFragment and TextView, 1 takes
 * Dialog and () -> Unit, anything else takes AboutFragment and Dialog. A wrong pairing throws
 * ClassCastException on click.
 */
class ActionClickListener(private val owner: View.OnCreateContextMenuListener, private val payload: Any, private val action: Int) : View.OnClickListener {
    constructor(dialog: Dialog, fragment: AboutFragment) : this(fragment, dialog, 2)
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                val fragment = owner as AboutFragment
                val tvCacheSize = payload as TextView
                fragment.showConfirmDialog("清理缓存", "确定要清理应用缓存吗？", CacheCalcAction(tvCacheSize, fragment))
            }
            1 -> {
                val dialog = owner as Dialog
                // The dialog is dismissed before the callback runs, so the callback sees it
                // already closed.
                dialog.dismiss()
                (payload as () -> Unit).invoke()
            }
            else -> {
                val fragment = owner as AboutFragment
                val dialog = payload as Dialog
                dialog.dismiss()
                // 直接重启应用
                val intent = fragment.requireContext().packageManager.getLaunchIntentForPackage(
                    fragment.requireContext().packageName
                )
                if (intent != null) {
                    // CLEAR_TASK together with NEW_TASK starts the launcher activity in a fresh
                    // task. finishAffinity then closes this task's activities, and it also runs
                    // when no launch intent exists.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    fragment.startActivity(intent)
                }
                fragment.activity?.finishAffinity()
            }
        }
    }
}
