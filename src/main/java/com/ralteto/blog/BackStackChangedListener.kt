/*
 * On each back stack change, reopens the privacy policy dialog while "privacy_policy_agreed" in
 * "app_settings" is false and no fragment tagged "ExternalWebView" is found.
 */
package com.ralteto.blog

import android.content.Context
import androidx.fragment.app.FragmentManager

class BackStackChangedListener(
    private val activity: MainActivity
) : FragmentManager.OnBackStackChangedListener {
    override fun onBackStackChanged() {
        val prefs = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("privacy_policy_agreed", false)) {
            val frag = activity.supportFragmentManager.findFragmentByTag("ExternalWebView")
            if (frag == null) {
                activity.showPrivacyPolicyDialog()
            }
        }
    }
}
