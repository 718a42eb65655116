/*
 * Dismisses the dialog and then starts the intent from the given context; any mode other than 0
 * delegates to a fresh mode-0 listener with the same arguments.
 */
package com.ralteto.blog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast

/**
 * Mode 0 dismisses the dialog and then launches the intent. Every other mode does the same.
 */
internal class IntentLaunchListener(
    private val dialog: Dialog,
    private val context: Context,
    private val intent: Intent,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                dialog.dismiss()
                try {
                    // startActivity throws when no activity can handle the intent; the catch shows
                    // a short toast instead of crashing.
                    context.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(context, "设备中没有找到相关软件", Toast.LENGTH_SHORT).show()
                }
            }
            else -> IntentLaunchListener(dialog, context, intent, 0).onClick(v)
        }
    }
}
