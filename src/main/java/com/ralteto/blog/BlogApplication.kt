/*
 * At process start, warms the WebView pool and copies the saved offline-mode flag (default on)
 * into AppConfig.
 */
package com.ralteto.blog

import android.app.Application
import android.content.Context

class BlogApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // 预热 WebView 池
        WebViewPool.warmUp(this)
        
        // 加载离线模式设置
        val prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        AppConfig.offlineMode = prefs.getBoolean("offline_mode", true)
    }
}
