/*
 * Dismisses a Dialog for action 0 or 1 and toggles a LinearLayout's visibility for any other
 * action; target is cast per action, so a mismatched type throws on click.
 */
package com.ralteto.blog.ui.about

import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.isVisible

class ViewClickListener(private val target: KeyEvent.Callback, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> (target as Dialog).dismiss()
            1 -> (target as Dialog).dismiss()
            else -> (target as LinearLayout).isVisible = !(target as LinearLayout).isVisible
        }
    }
}
