package com.ralteto.blog.downloader

/**
 * 用于序列化的下载任务
 */
data class DownloadTaskSerializable(
    val id: String,
    val url: String,
    val fileName: String,
    val filePath: String,
    val fileSize: Long = 0L,
    val downloadedSize: Long = 0L,
    val status: DownloadStatus = DownloadStatus.PENDING,
    val progress: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val completedAt: Long = 0L,
    val error: String? = null,
    val isApk: Boolean = false,
    val apkVersion: String? = null,
    val referer: String = "",
    val cookies: String = "",
    val tempFileName: String = ""
) {
    /**
     * Passes each field by name, so the differing parameter order of the two constructors cannot
     * mix values up. A field added to this class must also be passed here and in fromDownloadTask,
     * or it silently falls back to its default on one side of the round trip.
     */
    fun toDownloadTask(): DownloadTask {
        return DownloadTask(
            id = id,
            url = url,
            fileName = fileName,
            filePath = filePath,
            fileSize = fileSize,
            downloadedSize = downloadedSize,
            status = status,
            progress = progress,
            createdAt = createdAt,
            completedAt = completedAt,
            error = error,
            referer = referer,
            cookies = cookies,
            isApk = isApk,
            apkVersion = apkVersion,
            tempFileName = tempFileName
        )
    }

    companion object {
        /**
         * Reads every value from the given task instead of using this class's defaults, so
         * createdAt keeps the task's own timestamp rather than the current time.
         */
        fun fromDownloadTask(task: DownloadTask): DownloadTaskSerializable {
            return DownloadTaskSerializable(
                id = task.id,
                url = task.url,
                fileName = task.fileName,
                filePath = task.filePath,
                fileSize = task.fileSize,
                downloadedSize = task.downloadedSize,
                status = task.status,
                progress = task.progress,
                createdAt = task.createdAt,
                completedAt = task.completedAt,
                error = task.error,
                isApk = task.isApk,
                apkVersion = task.apkVersion,
                referer = task.referer,
                cookies = task.cookies,
                tempFileName = task.tempFileName
            )
        }
    }
}
