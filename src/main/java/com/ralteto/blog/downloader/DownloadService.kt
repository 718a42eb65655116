/*
 * A service that can be both bound and started, exposes itself through a static reference while it
 * exists, and on every start command runs in the foreground with a minimal ongoing notification.
 * The channel built in onCreate must exist before onStartCommand posts to the same channel ID.
 */
package com.ralteto.blog.downloader

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import androidx.core.app.NotificationCompat

class DownloadService : Service() {
    private val binder = DownloadBinder()

    companion object {
        // Volatile so other threads see the set in onCreate and the clear in onDestroy; null means
        // no live service.
        @Volatile
        var instance: DownloadService? = null
            private set
    }

    override fun onBind(intent: Intent): IBinder = binder

    inner class DownloadBinder : Binder()

    override fun onCreate() {
        super.onCreate()
        instance = this

        // 创建通知渠道
        val channel = NotificationChannel(
            "download_service",
            "下载服务",
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            setShowBadge(false)
            enableVibration(false)
            enableLights(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val fileName = intent?.getStringExtra("task_file_name")

        val notification = NotificationCompat.Builder(this, "download_service")
            .setContentText(if (fileName != null) "正在下载 $fileName" else "下载中")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()

        // The fixed ID 1002 makes repeated starts replace one notification with the newest file
        // name.
        startForeground(1002, notification)

        // After a kill, a sticky restart may pass a null intent, which shows the generic text.
        return START_STICKY
    }
}
