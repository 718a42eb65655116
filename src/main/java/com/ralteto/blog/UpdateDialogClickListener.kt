/*
 * Handles clicks in the update dialog. Kind 0 fetches the statistics again into the given view and
 * keeps the dialog open; any other kind dismisses the dialog and opens the update's download URL.
 */
package com.ralteto.blog

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast

/**
 * Only the two public constructors call this one, and each pairs a kind with its payload type so
 * the casts in onClick hold.
 */
class UpdateDialogClickListener private constructor(
    private val target: MainActivity,
    private val dialog: Dialog,
    private val payload: Any,
    private val kind: Int // 0=refresh stats, 1=download
) : View.OnClickListener {

    constructor(dialog: Dialog, target: MainActivity, data: AppConfig.UpdateData) : this(target, dialog, data, 1)

    constructor(target: MainActivity, dialog: Dialog, statsView: View) : this(target, dialog, statsView, 0)

    override fun onClick(v: View) {
        when (kind) {
            0 -> { // Refresh stats
                val statsView = payload as View
                MainActivity.doFetchStats(dialog, statsView)
            }
            else -> { // Download
                val data = payload as AppConfig.UpdateData
                dialog.dismiss()
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(data.downloadUrl))
                    target.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(target, "无法打开下载链接", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
