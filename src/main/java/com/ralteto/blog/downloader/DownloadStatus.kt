package com.ralteto.blog.downloader

/**
 * 下载状态
 */
enum class DownloadStatus {
    /**
     * Initial state of a new DownloadTask.
     */
    PENDING,      // 待下载
    QUEUED,       // 排队中
    CONNECTING,   // 连接中
    DOWNLOADING,  // 下载中
    PAUSED,       // 已暂停
    COMPLETED,    // 已完成
    FAILED,       // 失败
    CANCELLED     // 已取消
}
