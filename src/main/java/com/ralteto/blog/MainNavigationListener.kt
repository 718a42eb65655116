package com.ralteto.blog

import android.content.Context
import android.view.MenuItem
import com.google.android.material.navigation.NavigationBarView

/**
 * Bottom navigation listener: a selected item shows its tab; a reselected one refreshes the tab
 * when the double-tap refresh setting (app_settings/double_tap_refresh, on by default) is on.
 */
class MainNavigationListener(
    private val activity: MainActivity
) : NavigationBarView.OnItemSelectedListener, NavigationBarView.OnItemReselectedListener {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        activity.selectTab(item.itemId)
        return true
    }

    override fun onNavigationItemReselected(item: MenuItem) {
        val prefs = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        if (prefs.getBoolean("double_tap_refresh", true)) {
            TabRefreshClickListener(activity, item.itemId, 0).onClick(activity.binding.bottomNavigation)
        }
    }
}
