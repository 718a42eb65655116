/*
 * Handles dialog buttons, with kind selecting exit, accept or close. target must be a MainActivity
 * for kinds 0 and 1 and an ExternalWebViewFragment otherwise, or the cast throws.
 */
package com.ralteto.blog

import android.app.Dialog
import android.content.Context
import android.view.View

class DialogClickListener(
    private val dialog: Dialog,
    private val target: Any,
    private val kind: Int // 0=exit, 1=accept, other=close external page
) : View.OnClickListener {

    /**
     * This two-argument form always builds an accept listener.
     */
    constructor(target: MainActivity, dialog: Dialog) : this(dialog, target, 1)

    override fun onClick(v: View) {
        when (kind) {
            0 -> { // Exit button
                val activity = target as MainActivity
                dialog.dismiss()
                activity.finishAffinity()
            }
            1 -> { // Accept button
                val activity = target as MainActivity
                val prefs = (activity.application as BlogApplication)
                    .getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                prefs.edit().putBoolean("privacy_policy_agreed", true).apply()
                // Unregistering the back stack listener stops later back stack changes from
                // reopening the policy dialog.
                activity.backStackListener?.let { activity.supportFragmentManager.removeOnBackStackChangedListener(it) }
                activity.backStackListener = null
                dialog.dismiss()
                activity.checkForUpdate()
            }
            else -> { // Close external page
                val fragment = target as ExternalWebViewFragment
                dialog.dismiss()
                // Popping the back stack removes the external page once the dialog has closed.
                fragment.parentFragmentManager.popBackStack()
            }
        }
    }
}
