package com.ralteto.blog.downloader

/**
 * 下载进度快照：percent 为 -1 表示总大小未知
 */
data class DownloadProgress(
    val downloadedBytes: Long,
    val totalBytes: Long,
    val percent: Int,
    val speedBytesPerSec: Long
)
