/*
 * Applies shared setup to every activity that extends this class. Unless it is SplashActivity, it
 * reads the "app_font_enabled" setting (default on) and switches to the no-font theme when that
 * setting is off. It then locks screens smaller than large to portrait.
 */
package com.ralteto.blog

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // SplashActivity 不切换主题
        if (this !is SplashActivity) {
            val prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            val isAppFontEnabled = prefs.getBoolean("app_font_enabled", true)
            if (!isAppFontEnabled) {
                setTheme(R.style.Theme_SidebarNovels_NoFont)
            }
        }

        // The theme must be set before super.onCreate so that the window and any inflated views
        // pick it up.
        super.onCreate(savedInstanceState)

        // 非大屏设备锁定竖屏
        val currentScreenSize = resources.configuration.screenLayout and 
            Configuration.SCREENLAYOUT_SIZE_MASK
        // Small (1), normal (2) and undefined (0) sizes fall below large (3) and are locked to
        // portrait, while large and xlarge screens can still rotate.
        val isSmallScreen = currentScreenSize < Configuration.SCREENLAYOUT_SIZE_LARGE
        if (isSmallScreen) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
