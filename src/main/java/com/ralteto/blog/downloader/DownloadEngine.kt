/*
 * Starts HTTP downloads into an app-specific folder and hands each response to DownloadCallback. A
 * download resumes from a partial '.downloading' temp file by sending a Range header. Each call
 * gets a process-wide slot id from an atomic counter. It is registered in activeCalls before it is
 * enqueued, so the callback can unregister it on exit and other code can look up the Call by slot
 * id. The companion helpers pick a non-clashing final file name and read an APK's version for the
 * success result.
 */
package com.ralteto.blog.downloader

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 下载引擎 —— OkHttp 流式下载 + Range 续传 + ConcurrentHashMap 任务注册表
 */
class DownloadEngine(private val context: Context) {

    /**
     * One client is shared by all downloads. The long read timeout tolerates slow gaps between
     * chunks, and redirects are followed, including between HTTP and HTTPS.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    /** Call 注册表：slotId → Call */
    internal val activeCalls = ConcurrentHashMap<Int, Call>()

    /**
     * Prefers the external app-specific Downloads folder and falls back to internal storage when
     * that path cannot be made a directory. The fallback is returned without checking it, so
     * callers still test isDirectory, as startDownload does.
     */
    fun getDownloadDir(): File {
        val dir = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir,
            "CedarHollowApps"
        )
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "创建下载目录失败: ${dir.absolutePath}")
        }
        if (!dir.isDirectory) {
            Log.e(TAG, "下载目录不可用，回退到内部存储: ${dir.absolutePath}")
            val fallback = File(context.filesDir, "CedarHollowApps")
            if (!fallback.exists()) fallback.mkdirs()
            return fallback
        }
        return dir
    }

    companion object {
        private const val TAG = "DownloadEngine"
        /**
         * Shared by every engine instance, so slot ids are unique within the process and start at
         * 1.
         */
        private val nextId = AtomicInteger(1)

        /**
         * Returns 'versionName (versionCode)', e.g. '1.2.0 (42)', using longVersionCode from
         * Android P on. A missing, empty or unparsable file gives null.
         */
        fun readApkVersion(engine: DownloadEngine, apkFile: File): String? {
            if (!apkFile.exists() || apkFile.length() == 0L) return null
            return try {
                val pm = engine.context.packageManager
                val info = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_META_DATA)
                info?.let { "${it.versionName ?: "未知版本"} (${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong()})" }
            } catch (e: Exception) {
                Log.e(TAG, "解析APK版本失败", e)
                null
            }
        }

        /**
         * 生成不重名的目标文件：如果文件已存在，追加 (1), (2) 等后缀
         */
        fun resolveUniqueFile(dir: File, fileName: String): File {
            var file = File(dir, fileName)
            if (!file.exists()) return file

            // Example: if 'app.apk' is taken, the result is 'app (1).apk', then 'app (2).apk'; a
            // name without a dot becomes 'name (1)'.
            val nameWithoutExt = fileName.substringBeforeLast(".")
            val ext = fileName.substringAfterLast(".", "")
            var counter = 1
            while (file.exists()) {
                val newName = if (ext.isNotEmpty() && ext != fileName) {
                    "$nameWithoutExt ($counter).$ext"
                } else {
                    "$fileName ($counter)"
                }
                file = File(dir, newName)
                counter++
            }
            return file
        }
    }

    // ====================================================================
    //  主下载方法
    // ====================================================================

    fun startDownload(
        task: DownloadTask,
        onProgress: (DownloadProgress) -> Unit,
        onStatus: (DownloadStatus) -> Unit,
        onResult: (DownloadResult) -> Unit
    ): Int {
        // The id is used up even when the folder check fails, and it is returned either way.
        val slotId = nextId.getAndIncrement()
        val downloadDir = getDownloadDir()
        if (!downloadDir.isDirectory) {
            Log.e(TAG, "下载目录创建失败: ${downloadDir.absolutePath}")
            onResult(DownloadResult.Failure("下载目录不可用，请检查存储权限"))
            return slotId
        }

        // The temp name depends only on the file name, so a later task with the same name resumes
        // from whatever bytes are already there.
        val tempFile = File(downloadDir, "${task.fileName}.downloading")
        val startOffset = if (tempFile.exists()) tempFile.length() else 0L

        val requestBuilder = Request.Builder()
            .url(task.url)
        // The page's referer and WebView cookies that DownloadConfirmListener collected
        if (task.referer.isNotEmpty()) requestBuilder.header("Referer", task.referer)
        if (task.cookies.isNotEmpty()) requestBuilder.header("Cookie", task.cookies)

        // The server may ignore the Range and answer 200, in which case DownloadCallback rewrites
        // the file from the start.
        if (startOffset > 0) {
            requestBuilder.header("Range", "bytes=$startOffset-")
            Log.d(TAG, "断点续传: 从 ${startOffset} 字节开始, url=${task.url}")
        }

        // Reported synchronously on the caller's thread, before the asynchronous callback can
        // report DOWNLOADING.
        onStatus(DownloadStatus.CONNECTING)

        val request = requestBuilder.build()
        Log.d(TAG, "发起下载请求: url=${task.url}, startOffset=$startOffset")

        val call = client.newCall(request)
        // Registered before enqueue so the callback's removal of this entry always comes after the
        // registration.
        activeCalls[slotId] = call

        call.enqueue(DownloadCallback(
            engine = this,
            slotId = slotId,
            onStatus = onStatus,
            onProgress = onProgress,
            onResult = onResult,
            task = task,
            startOffset = startOffset,
            tempFile = tempFile,
            targetDir = downloadDir
        ))

        return slotId
    }

    // ====================================================================
    //  速度采样
    // ====================================================================

    data class SpeedSample(val time: Long, val bytes: Long)
}
