package com.ralteto.blog.downloader

import java.util.UUID

/**
 * 下载任务数据类
 */
data class DownloadTask(
    val id: String = UUID.randomUUID().toString(),
    val url: String,
    val fileName: String,
    val filePath: String,
    val fileSize: Long = 0,
    val downloadedSize: Long = 0,
    val status: DownloadStatus = DownloadStatus.PENDING,
    val progress: Int = 0,
    val speed: Long = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val completedAt: Long = 0,
    val error: String? = null,
    val referer: String = "",
    val cookies: String = "",
    val isApk: Boolean = false,
    val apkVersion: String? = null,
    val tempFileName: String = ""  // 临时文件名
)
