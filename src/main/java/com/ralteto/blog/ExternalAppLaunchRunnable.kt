/*
 * Runs when a web page wants to open another app, in one of two modes. Mode 0 builds a
 * confirmation dialog that names the target app, found through the package manager. It hands the
 * intent to IntentLaunchListener on the allow button, while cancel or a tap outside just closes
 * the dialog. Any other mode passes the intent straight to the WebViewFragment's confirmLaunch.
 * The fragment must be an ExternalWebViewFragment for mode 0 and a WebViewFragment otherwise, or
 * the cast fails.
 */
package com.ralteto.blog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.Fragment

class ExternalAppLaunchRunnable(private val fragment: Fragment, private val intent: Intent, private val mode: Int) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                // This generic name stays when no activity resolves for the intent, when the label
                // is null, or when the lookup throws.
                var appName = "外部应用"
                val fragment = fragment as ExternalWebViewFragment
                val ctx = fragment.requireContext()
                val themeResId =
                    if (ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                            .getBoolean("app_font_enabled", true)
                    ) R.style.Theme_RalteTo_Download_AppDefaultFont
                    else R.style.Theme_RalteTo_Download_SystemDefaultFont
                val dialog = Dialog(ctx, themeResId)
                dialog.setContentView(R.layout.dialog_external_app_launch)
                // Tapping outside closes the dialog without launching anything.
                dialog.setCanceledOnTouchOutside(true)

                dialog.window?.let { window ->
                    window.setBackgroundDrawableResource(android.R.color.transparent)
                    val screenWidth = fragment.resources.displayMetrics.widthPixels
                    val width = (screenWidth * 0.88).toInt()
                    window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
                    // The dim is 0.4 on every version; only API 31 and above add the radius-20
                    // blur.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        val lp = window.attributes
                        lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                        lp.blurBehindRadius = 20
                        window.attributes = lp
                    }
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    window.setDimAmount(0.4f)
                }

                try {
                    val pm = ctx.packageManager
                    // The label of the activity that would handle the intent becomes appName, and
                    // any exception keeps the default.
                    val resolveInfo = pm.resolveActivity(this.intent, 0)
                    if (resolveInfo != null) {
                        val label = resolveInfo.loadLabel(pm)
                        if (label != null) {
                            appName = label.toString()
                        }
                    }
                } catch (e: Exception) {
                }

                dialog.findViewById<TextView>(R.id.dialogHeader)?.text = "打开外部应用"
                dialog.findViewById<TextView>(R.id.dialogSubtitle)?.text = "该网页需要打开「$appName」\n\n是否允许？"
                dialog.findViewById<TextView>(R.id.dialogDismiss)?.text = "取消"
                dialog.findViewById<TextView>(R.id.dialogDismiss)?.setOnClickListener(
                    DialogDismissListener(dialog, 1)
                )
                dialog.findViewById<TextView>(R.id.btnConfirm)?.text = "允许"
                // The dialog, the context and the same intent go to IntentLaunchListener with code
                // 0; this is the only path in mode 0 that passes the intent on.
                dialog.findViewById<TextView>(R.id.btnConfirm)?.setOnClickListener(
                    IntentLaunchListener(dialog, ctx, this.intent, 0)
                )
                dialog.show()
            }
            else -> {
                (fragment as WebViewFragment).confirmLaunch(intent)
            }
        }
    }
}
