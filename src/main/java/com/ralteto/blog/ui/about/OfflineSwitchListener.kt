/*
 * Stores the offline-mode choice, mirrors it in AppConfig, asks a cached items screen to reload in
 * the new mode, and shows a short toast naming the mode.
 */
package com.ralteto.blog.ui.about

import android.content.SharedPreferences
import android.widget.CompoundButton
import android.widget.Toast
import com.ralteto.blog.AppConfig
import com.ralteto.blog.MainActivity
import com.ralteto.blog.R
import com.ralteto.blog.ui.items.ItemsFragment

class OfflineSwitchListener(
    private val preferences: SharedPreferences,
    private val fragment: AboutFragment
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        preferences.edit().putBoolean("offline_mode", isChecked).apply()
        // The preference is saved asynchronously with apply(), so the in-memory flag is what other
        // code reads right away.
        AppConfig.offlineMode = isChecked
        (fragment.activity as? MainActivity)?.fragmentCache?.get(R.id.navigation_items)?.let {
            (it as? ItemsFragment)?.switchMode()
        }
        val message = if (isChecked) "\u5df2\u5207\u6362\u4e3a\u79bb\u7ebf\u6a21\u5f0f" else "\u5df2\u5207\u6362\u4e3a\u5728\u7ebf\u6a21\u5f0f"
        Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_SHORT).show()
    }
}
