/*
 * Consumes the OkHttp response for one download slot started by DownloadEngine.startDownload. It
 * checks the status and body, and works out the total size, adding the Range offset on a 206. It
 * then streams the body into the temp file, reporting progress about every 200 ms with a speed
 * averaged over a 3-second window. Finally it moves the temp file to a unique final name and
 * reports success, with the APK version for APK tasks. Each exit path removes the slot from
 * engine.activeCalls. A cancelled call ends without reporting a result and keeps the temp file for
 * a later resume.
 */
package com.ralteto.blog.downloader

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okio.Buffer

/**
 * 下载回调 —— 处理 onResponse / onFailure，流式读取 + 重命名 + APK 版本解析
 */
internal class DownloadCallback(
    private val engine: DownloadEngine,
    private val slotId: Int,
    private val onStatus: (DownloadStatus) -> Unit,
    private val onProgress: (DownloadProgress) -> Unit,
    private val onResult: (DownloadResult) -> Unit,
    private val task: DownloadTask,
    private val startOffset: Long,
    private val tempFile: File,
    private val targetDir: File
) : Callback {

    /**
     * Called when no response arrived. A cancelled call (pause or cancel) reports nothing, so only
     * real connection errors reach onResult.
     */
    override fun onFailure(call: Call, e: IOException) {
        engine.activeCalls.remove(slotId)
        if (call.isCanceled()) {
            Log.d("DownloadEngine", "下载被取消/暂停: $slotId")
        } else {
            Log.e("DownloadEngine", "下载请求失败", e)
            onResult(DownloadResult.Failure(e.message ?: "连接失败"))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // Only codes outside 2xx are rejected here; a 200 answer to a Range request carries the
        // whole file, which is then written from the start (see below).
        if (!response.isSuccessful && response.code != 206 && response.code != 200) {
            engine.activeCalls.remove(slotId)
            response.close()
            onResult(DownloadResult.Failure("HTTP ${response.code}"))
            return
        }

        val body = response.body
        if (body == null) {
            engine.activeCalls.remove(slotId)
            response.close()
            onResult(DownloadResult.Failure("响应体为空"))
            return
        }

        // contentLength() is -1 when the server sends no length, which later makes percent -1 and
        // skips the completeness check.
        var totalBytes = body.contentLength()
        // Only a 206 continues the bytes on disk; a 200 (a server that ignores Range) starts over
        val resumed = response.code == 206
        var downloadedBytes = if (resumed) startOffset else 0L

        // On a resumed request the body length covers only the remaining bytes, so the total comes
        // from the part after the slash in Content-Range: 'bytes 100-999/1000' gives 1000. If that
        // part is not a number, or the header is missing, the total is startOffset plus the body
        // length, e.g. 100 + 900 = 1000.
        if (startOffset > 0 && response.code == 206) {
            val contentRange = response.header("Content-Range")
            if (contentRange != null) {
                val totalStr = contentRange.substringAfterLast("/").toLongOrNull()
                totalBytes = totalStr ?: (totalBytes + startOffset)
            } else {
                totalBytes += startOffset
            }
        }

        if (totalBytes <= 0) {
            Log.w("DownloadEngine", "服务器未返回文件大小")
        }

        onStatus(DownloadStatus.DOWNLOADING)

        // 滑动窗口计算瞬时速度
        val speedSamples = ArrayDeque<DownloadEngine.SpeedSample>()
        val windowMs = 3000L

        var fos: FileOutputStream? = null
        try {
            // Append mode keeps the bytes already on disk, so a resumed (206) body continues after
            // startOffset; any other answer overwrites the temp file.
            fos = FileOutputStream(tempFile, resumed)
            val source = body.source()
            val buffer = Buffer()
            var read: Long
            var lastProgressTime = System.currentTimeMillis()
            // 读取中断时记录异常，在取消检查之后再处理
            var networkError: IOException? = null

            // 初始化采样
            speedSamples.addLast(DownloadEngine.SpeedSample(lastProgressTime, downloadedBytes))

            // Reads up to 8192 bytes per step, and the cancel check runs before each read, so a
            // pause stops within one chunk.
            while (!call.isCanceled()) {
                // A read error is kept rather than thrown so that the cancel check after the loop
                // decides first; a cancelled call typically shows up here as an IOException.
                read = try {
                    source.read(buffer, 8192)
                } catch (e: IOException) {
                    networkError = e
                    break
                }
                if (read == -1L) break
                fos.write(buffer.readByteArray(read))
                downloadedBytes += read

                val now = System.currentTimeMillis()
                // Samples are taken at most once per 200 ms, which also limits how often
                // onProgress fires.
                if (now - lastProgressTime >= 200) {
                    // 添加新采样点
                    speedSamples.addLast(DownloadEngine.SpeedSample(now, downloadedBytes))
                    // 移除超出 3 秒窗口的旧采样
                    while (speedSamples.size > 1 && now - speedSamples.first().time > windowMs) {
                        speedSamples.removeFirst()
                    }
                    // 计算窗口内平均速度
                    val windowSpeed = if (speedSamples.size >= 2) {
                        val first = speedSamples.first()
                        val last = speedSamples.last()
                        // dt is in milliseconds, so windows under or between whole seconds count
                        val dt = last.time - first.time
                        // Example: samples at 0 ms with 1000 bytes and at 2500 ms with 6000 bytes
                        // give 5000 * 1000 / 2500 = 2000 bytes per second.
                        if (dt > 0) (last.bytes - first.bytes) * 1000 / dt else 0L
                    } else 0L

                    // -1 marks an unknown size; for example, 500 of 1000 bytes gives 50.
                    val percent = if (totalBytes > 0) {
                        (downloadedBytes * 100 / totalBytes).toInt().coerceIn(0, 100)
                    } else {
                        -1
                    }
                    onProgress(
                        DownloadProgress(
                            downloadedBytes = downloadedBytes,
                            totalBytes = totalBytes.coerceAtLeast(0),
                            percent = percent,
                            speedBytesPerSec = windowSpeed.coerceAtLeast(0)
                        )
                    )
                    lastProgressTime = now
                }
            }

            // Unregisters the slot before any result is reported, whether the loop ended by end of
            // stream, read error or cancel.
            engine.activeCalls.remove(slotId)

            if (call.isCanceled()) {
                Log.d("DownloadEngine", "下载被取消，保留临时文件: $slotId")
                return
            }

            if (networkError != null) {
                Log.e("DownloadEngine", "下载过程中网络中断: ${networkError.message}")
                // An interrupted read still counts as finished when the known total was already
                // reached, and then falls through to the rename.
                if (totalBytes <= 0 || downloadedBytes < totalBytes) {
                    onResult(DownloadResult.Failure("网络中断: ${networkError.message}"))
                    return
                }
            }

            // Also catches a stream that ended normally but short of the announced total.
            if (totalBytes > 0 && downloadedBytes < totalBytes) {
                Log.e("DownloadEngine", "文件不完整: $downloadedBytes / $totalBytes")
                onResult(DownloadResult.Failure("文件下载不完整"))
                return
            }

            // 重命名临时文件（处理同名已存在的情况）
            val finalFile = DownloadEngine.resolveUniqueFile(targetDir, task.fileName)

            // If both move attempts fail, the success result points at the temp file instead of
            // the final name.
            var finalPath = finalFile
            try {
                Files.move(
                    tempFile.toPath(),
                    finalFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
            } catch (e: Exception) {
                Log.w("DownloadEngine", "Files.move 失败，尝试 renameTo: ${e.message}")
                try {
                    val renamed = tempFile.renameTo(finalFile)
                    if (!renamed) {
                        finalPath = tempFile
                    }
                } catch (renameError: Exception) {
                    Log.e("DownloadEngine", "renameTo 也失败，保留临时文件", renameError)
                    finalPath = tempFile
                }
            }

            // Parsed from the path actually reported, so the version matches that file.
            val apkVersion = if (task.isApk) {
                DownloadEngine.readApkVersion(engine, finalPath)
            } else null

            onResult(DownloadResult.Success(finalPath.absolutePath, finalPath.length(), apkVersion))

        } catch (e: Exception) {
            // Handles write and rename errors; a cancelled call still reports nothing here.
            engine.activeCalls.remove(slotId)
            if (!call.isCanceled()) {
                Log.e("DownloadEngine", "下载写入异常", e)
                onResult(DownloadResult.Failure(e.message ?: "下载失败"))
            }
        } finally {
            try { fos?.close() } catch (e: Exception) { }
            try { response.close() } catch (e: Exception) { }
        }
    }
}
