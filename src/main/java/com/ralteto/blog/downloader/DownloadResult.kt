/*
 * It is a sealed pair, so a when over a DownloadResult needs only the Success and Failure
 * branches.
 */
package com.ralteto.blog.downloader

/**
 * 下载结果：成功时带最终路径、磁盘大小和 APK 版本，失败时带错误信息
 */
sealed class DownloadResult {
    data class Success(val filePath: String, val fileSize: Long, val apkVersion: String?) : DownloadResult()
    data class Failure(val error: String) : DownloadResult()
}
