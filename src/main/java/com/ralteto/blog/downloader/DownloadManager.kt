/*
 * Keeps an in-memory map of download tasks keyed by id, rebuilds it at construction from a
 * Gson-encoded history in SharedPreferences, and publishes a newest-first snapshot through
 * LiveData. startDownload either queues a task while two downloads are active or hands it to
 * DownloadEngine with progress, result and status callbacks that write updated copies back into
 * the map. Pause, cancel and delete stop the engine call and mark the id so that late callbacks
 * are ignored. Every finished or stopped download drains the queue through startQueued. Writes to
 * the history are coalesced: hot updates post one delayed HistorySaver on the main handler, while
 * flushNow and terminal updates publish at once and start a HistorySaver thread.
 */
package com.ralteto.blog.downloader

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File

/**
 * 下载管理器（单例，进程生命周期）
 * 负责任务调度、并发控制、状态持久化、队列管理。
 */
class DownloadManager(private val context: Context) {

    /**
     * Written both from engine callbacks and from UI calls, so it is a concurrent map; entries are
     * never mutated in place, only replaced with copy().
     */
    val tasks = java.util.concurrent.ConcurrentHashMap<String, DownloadTask>()
    /**
     * Task id to the id returned by engine.startDownload; stopTask uses it to find the live call
     * in engine.activeCalls.
     */
    private val downloadIds = java.util.concurrent.ConcurrentHashMap<String, Int>()
    /**
     * Ids that were cancelled or deleted: engine callbacks for them are dropped and startQueued
     * skips them. Only resumeDownload clears an entry.
     */
    private val cancelledIds = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /**
     * Ids that were paused; callbacks are suppressed exactly as for cancelledIds until
     * resumeDownload removes the id.
     */
    private val discardedIds = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /**
     * FIFO of task ids waiting for a free slot; ArrayDeque is not thread-safe, so every access
     * here is wrapped in synchronized(queue).
     */
    private val queue = kotlin.collections.ArrayDeque<String>()
    val engine = DownloadEngine(context)
    val prefs = context.getSharedPreferences("download_history", Context.MODE_PRIVATE)
    val gson = com.google.gson.Gson()

    /**
     * Receives the list sorted by createdAt, newest first.
     */
    val tasksLiveData = androidx.lifecycle.MutableLiveData<List<DownloadTask>>()

    val handler = Handler(Looper.getMainLooper())
    /**
     * Ensures that flushRunnable is posted at most once per batch; flushNow sets it back to false
     * after removing the pending post.
     */
    var postScheduled = false
    /**
     * The same instance is posted and removed, so handler.removeCallbacks in flushNow can cancel a
     * pending delayed run.
     */
    private val flushRunnable = HistorySaver(this, 1)
    private var flushPending = false
    /**
     * Example: if the last save was 1000 ms ago and only saveNeeded is set, publishTasks skips the
     * save; from 3000 ms onward it starts one.
     */
    private var lastFlushTime = 0L
    private var saveNeeded = false  // true = 有数据需要刷盘
    private var sortedTasks: List<DownloadTask>? = null
    private var immediateFlush = false
    var urgentFlush = false  // 需要绕过间隔刷盘
    private val flushDelayMs = 500L       // 有新数据时，延迟多久再刷盘
    private val minFlushIntervalMs = 3000L // 定时刷盘的最小间隔

    /**
     * Restores the history, then deletes orphaned files, then resumes interrupted downloads;
     * cleanup must see the restored tasks to spare their files.
     */
    init {
        try {
            val json = prefs.getString("history", null)
            if (json != null) {
                // A TypeToken is needed because the element type of List is erased at runtime.
                val type = object : com.google.gson.reflect.TypeToken<List<DownloadTaskSerializable>>() {}.type
                val saved: List<DownloadTaskSerializable>? = gson.fromJson(json, type)
                if (saved != null) {
                    for (s in saved) {
                        val task = s.toDownloadTask()
                        // Statuses not listed, such as PENDING and QUEUED, fall to the else branch
                        // and are not restored.
                        when (task.status) {
                            DownloadStatus.COMPLETED -> {
                                // 只恢复文件存在且大小正常的已完成任务
                                val file = File(task.filePath)
                                if (file.exists() && file.length() > 0) {
                                    tasks[task.id] = task
                                }
                                // 文件不存在则跳过，不恢复
                            }
                            DownloadStatus.FAILED, DownloadStatus.CANCELLED -> {
                                // 终态任务直接恢复，不检查文件
                                tasks[task.id] = task
                            }
                            // Becoming PENDING while keeping downloadedSize is what lets the
                            // interrupted filter below pick the task up and continue it.
                            DownloadStatus.DOWNLOADING, DownloadStatus.CONNECTING -> {
                                // 用户看到"下载中"是因为重启前正在下，但实际已中断
                                tasks[task.id] = task.copy(
                                    status = DownloadStatus.PENDING
                                )
                            }
                            DownloadStatus.PAUSED -> {
                                // 暂停任务保持原状态，用户需要手动继续
                                tasks[task.id] = task
                            }
                            else -> {}
                        }
                    }
                    // 使用 flushNow 确保重启恢复的数据被持久化
                    flushNow()
                    Log.d("DownloadManager", "加载历史: ${tasks.size} 条")
                }
            }
        } catch (e: Exception) {
            // A parse error part-way leaves only the tasks added so far; cleanup and resume still
            // run on them.
            Log.e("DownloadManager", "加载历史失败", e)
        }

        // 清理孤立临时文件：遍历下载目录，扫描 .tmp 文件和不属于任何任务的 UUID 文件
        // 只清理 1 小时以上的旧文件，避免删除正在下载的临时文件
        try {
            // Runs after the history load, so files of restored tasks (the finished file and the
            // engine's <fileName>.downloading) are kept.
            val dir = engine.getDownloadDir()
            if (!dir.isDirectory) {
                Log.w("DownloadManager", "下载目录不可用，跳过清理: ${dir.absolutePath}")
            } else {
                val files = dir.listFiles()
                if (files != null && files.isNotEmpty()) {
                    val now = System.currentTimeMillis()
                    // Only files older than an hour are touched, since a younger file may belong
                    // to a download that is still running.
                    val oneHourMs = 3600_000L
                    for (f in files) {
                        if (!f.isFile) continue
                        // 跳过不超过 1 小时的文件（可能是正在下载的）
                        if (now - f.lastModified() <= oneHourMs) continue
                        // 判断条件：UUID 文件名 或 以 .tmp 结尾的孤立文件
                        val isUuidOrTmp = f.name.endsWith(".tmp") || f.name.contains("_")
                        // A file qualifies if its name ends in .tmp or contains any underscore,
                        // which is the shape startDownload gives temp names.
                        if (isUuidOrTmp) {
                            // .tmp 文件直接清理；其余检查是否属于某个已知任务的 fileName
                            val isOrphaned = f.name.endsWith(".tmp") || tasks.values.none { t ->
                                t.fileName == f.name.substringAfterLast("_", f.name) ||
                                    f.name == File(t.filePath).name || f.name == "${t.fileName}.downloading"
                            }
                            // A non-.tmp file is kept when a task claims it: for "abc_report.pdf",
                            // a task with fileName "report.pdf"; otherwise a task whose final file
                            // has that name, or whose partial file is "<fileName>.downloading".
                            if (isOrphaned) {
                                Log.d("DownloadManager", "清理孤立临时文件: ${f.name}")
                                if (!f.delete()) {
                                    Log.w("DownloadManager", "删除文件失败: ${f.name}")
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("DownloadManager", "清理孤立文件异常", e)
        }
        // 恢复所有中断下载（PENDING + downloadedSize>0）：从已下载位置继续
        val interrupted = tasks.values.filter {
            // Requires a known total: at 40 of 100 bytes the task is resumed, but with fileSize 0
            // or nothing downloaded it stays PENDING.
            it.status == DownloadStatus.PENDING && it.downloadedSize > 0 && it.downloadedSize < it.fileSize
        }
        if (interrupted.isNotEmpty()) {
            Log.d("DownloadManager", "恢复 ${interrupted.size} 个中断下载")
            // Past the second task, startDownload may find both slots busy and queue the rest,
            // depending on the statuses the engine has reported by then.
            for (task in interrupted) {
                // 用 startDownload 复用已有逻辑（会自动继续断点、自动排队）
                startDownload(task)
            }
            // Starts the service with no task extras.
            notifyService(null)
        }
    }

    companion object {
        @Volatile
        private var instance: DownloadManager? = null

        fun getInstance(context: Context): DownloadManager {
            return instance ?: synchronized(this) {
                instance ?: DownloadManager(context.applicationContext).also { instance = it }
            }
        }

        /** 静态清理临时文件：处理单个文件和 UUID 带缀的变体 */
        fun cleanTempFiles(filePath: String) {
            // A blank path returns at once, so File("") is never deleted.
            if (filePath.isBlank()) return
            try {
                val targetFile = File(filePath)
                val parentDir = targetFile.parentFile
                // Without a usable parent directory there is nothing to scan, so only the target
                // file itself is removed.
                if (parentDir == null || !parentDir.isDirectory) {
                    if (targetFile.exists()) {
                        if (!targetFile.delete()) {
                            Log.w("DownloadManager", "删除文件失败: $filePath")
                        }
                    }
                    return
                }
                // 删除主文件
                if (targetFile.exists()) {
                    if (!targetFile.delete()) {
                        Log.w("DownloadManager", "删除文件失败: $filePath")
                    }
                }
                // A null listing (I/O error) ends cleanup after the main file has been deleted.
                val listing = parentDir.listFiles() ?: return
                val fileName = targetFile.name
                for (f in listing) {
                    val n = f.name
                    // 严格匹配：只清理与目标文件相关的临时文件
                    val related = n.endsWith("_$fileName") ||
                        n.endsWith("_$fileName.tmp") ||
                        n == "$fileName.tmp" ||
                        n == ".$fileName.tmp" ||
                        n.contains("_$fileName") && (n.startsWith(".") || n.endsWith(".tmp")) ||
                        n == "${fileName.substringBeforeLast(".")}.tmp"
                    // Example for fileName "a.pdf": "x_a.pdf", "x_a.pdf.tmp", "a.pdf.tmp",
                    // ".a.pdf.tmp" and "a.tmp" all match, while "a.pdf.downloading" does not.
                    if (related) {
                        Log.d("DownloadManager", "清理临时文件: ${f.name}")
                        if (!f.delete()) {
                            Log.w("DownloadManager", "删除临时文件失败: ${f.name}")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("DownloadManager", "清理文件异常", e)
            }
        }

        /** 从 MIME 类型映射扩展名 */
        fun extensionForMimeType(mimeType: String): String {
            // Matching ignores case; any unknown type yields an empty string, so callers must
            // handle a missing extension.
            return when (mimeType.lowercase()) {
                "image/jpeg", "image/jpg" -> "jpg"
                "image/png" -> "png"
                "image/gif" -> "gif"
                "image/webp" -> "webp"
                "image/svg+xml" -> "svg"
                "image/bmp" -> "bmp"
                "image/tiff" -> "tiff"
                "application/pdf" -> "pdf"
                "application/msword" -> "doc"
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "docx"
                "application/vnd.ms-excel" -> "xls"
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "xlsx"
                "application/vnd.ms-powerpoint" -> "ppt"
                "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> "pptx"
                "application/zip" -> "zip"
                "application/x-rar-compressed" -> "rar"
                "application/x-7z-compressed" -> "7z"
                "application/x-tar" -> "tar"
                "application/gzip" -> "gz"
                "text/plain" -> "txt"
                "text/html" -> "html"
                "text/css" -> "css"
                "text/xml", "application/xml" -> "xml"
                "application/json" -> "json"
                "application/javascript", "text/javascript" -> "js"
                "application/vnd.android.package-archive" -> "apk"
                "audio/mpeg", "audio/mp3" -> "mp3"
                "audio/wav" -> "wav"
                "audio/ogg" -> "ogg"
                "audio/aac" -> "aac"
                "audio/flac" -> "flac"
                "video/mp4" -> "mp4"
                "video/x-msvideo" -> "avi"
                "video/quicktime" -> "mov"
                "video/x-matroska" -> "mkv"
                "video/webm" -> "webm"
                "video/mpeg" -> "mpeg"
                "application/exe", "application/x-exe", "application/x-msdownload", "application/x-msdos-program" -> "exe"
                "application/x-msi", "application/x-windows-installer" -> "msi"
                "application/vnd.microsoft.portable-executable" -> "exe"
                else -> ""
            }
        }

        /** 解析 data: URI，返回 (mimeType, extension) */
        fun parseDataUri(url: String): Pair<String, String> {
            // A non-data URL gets the generic binary type and no extension.
            if (!url.startsWith("data:", ignoreCase = true)) {
                return Pair("application/octet-stream", "")
            }
            return try {
                // The MIME type ends at the first ';' (parameters, ";base64") or at the comma
                // before the payload. An empty type falls back to application/octet-stream.
                val mimeType = url.substringAfter("data:").substringBefore(",").substringBefore(";")
                    .ifEmpty { "application/octet-stream" }
                // This table is narrower than extensionForMimeType, so "data:text/plain,hi" gives
                // ("text/plain", "").
                val extension = when (mimeType.lowercase()) {
                    "image/jpeg", "image/jpg" -> "jpg"
                    "image/png" -> "png"
                    "image/gif" -> "gif"
                    "image/webp" -> "webp"
                    "image/svg+xml" -> "svg"
                    "image/bmp" -> "bmp"
                    "application/pdf" -> "pdf"
                    else -> ""
                }
                Pair(mimeType, extension)
            } catch (_: Exception) {
                Pair("application/octet-stream", "")
            }
        }
    }

    /** 清除已完成/失败/取消的任务并保存历史 */
    fun clearFinishedTasks() {
        // PAUSED, PENDING, QUEUED and active tasks are kept.
        val finishedIds = tasks.entries.filter {
            it.value.status == DownloadStatus.COMPLETED ||
                it.value.status == DownloadStatus.FAILED ||
                it.value.status == DownloadStatus.CANCELLED
        }.map { it.key }
        for (id in finishedIds) {
            tasks.remove(id)
        }
        // flushNow sets immediateFlush, so publishTasks already starts a HistorySaver thread; the
        // next line starts a second one.
        flushNow()
        Thread(HistorySaver(this, 0)).start()
    }

    /**
     * Only DOWNLOADING and CONNECTING use a slot; QUEUED and PENDING tasks do not, and
     * startDownload and startQueued compare the count with 2.
     */
    private fun countActiveDownloads(): Int {
        return tasks.values.count { 
            it.status == DownloadStatus.DOWNLOADING || it.status == DownloadStatus.CONNECTING
        }
    }

    /** 立即触发刷盘（添加/删除/关键操作时调用） */
    fun flushNow() {
        // 立即重算列表并刷盘，绕过最小刷盘间隔
        immediateFlush = true
        // Together with immediateFlush this forces publishTasks to save regardless of how recently
        // the last save ran.
        flushPending = true
        // 取消已排定的延迟刷盘
        handler.removeCallbacks(flushRunnable)
        // Cleared so that the next hot update can post the delayed runnable again.
        postScheduled = false
        // postValue hands the list to the main thread, so OkHttp's threads may call this too.
        publishTasks()
    }

    /** 重算并发布列表，需要时在后台线程写入历史 */
    fun publishTasks() {
        // 重算并发布列表
        val snapshot = tasks.values.sortedByDescending { t -> t.createdAt }
        sortedTasks = snapshot
        // postValue may be called from any thread; if several posts arrive before the main thread
        // runs, observers see only the latest.
        tasksLiveData.postValue(snapshot)

        // 合并刷盘：只要有新数据或紧急需求发生，就做一次刷盘
        val now = System.currentTimeMillis()
        // Saves when there is something to save and either 3000 ms have passed or a flush is
        // forced. Example: only flushPending set, 1200 ms after the last save, means no save.
        if ((saveNeeded || flushPending || immediateFlush || urgentFlush) && 
            (now - lastFlushTime >= minFlushIntervalMs || immediateFlush || urgentFlush)) {
            Thread(HistorySaver(this, 0)).start()
            lastFlushTime = now
            saveNeeded = false
            urgentFlush = false
        }
        // Cleared even when the interval blocked the save; saveNeeded stays true, so a later
        // publish still writes.
        flushPending = false
        immediateFlush = false
    }

    fun startDownload(task: DownloadTask) {
        // 先检查并行数
        if (countActiveDownloads() >= 2) {
            Log.d("DownloadManager", "并发已满(2)，任务入队: ${task.id}")
            synchronized(queue) {
                queue.addLast(task.id)
            }
            tasks[task.id] = task.copy(status = DownloadStatus.QUEUED)
            flushNow()
            return
        }

        // 启动前台 Service
        notifyService(task)

        // 如果 tempFileName 为空（新任务），生成随机 UUID 文件名
        val effectiveTask = if (task.tempFileName.isEmpty()) {
            val uuid = java.util.UUID.randomUUID().toString()
            val newTempName = "${uuid}_${task.fileName}"
            task.copy(tempFileName = newTempName).also {
                tasks[task.id] = it
                saveNeeded = true
                flushNow()
            }
        } else {
            task
        }

        // Runs on the engine's thread. Status is checked before and after building the copy, so a
        // pause or cancel that lands meanwhile is not overwritten with DOWNLOADING.
        val onProgress: (DownloadProgress) -> Unit = { prog ->
            // 检查任务是否已被取消或暂停
            if (!cancelledIds.contains(task.id) && !discardedIds.contains(task.id)) {
                tasks[task.id]?.let { old ->
                    // 如果任务已暂停/取消/完成，完全忽略进度更新
                    if (old.status == DownloadStatus.PAUSED ||
                        old.status == DownloadStatus.CANCELLED ||
                        old.status == DownloadStatus.COMPLETED ||
                        old.status == DownloadStatus.FAILED) {
                        return@let
                    }
                    val updated = old.copy(
                        fileSize = prog.totalBytes,
                        downloadedSize = prog.downloadedBytes,
                        speed = prog.speedBytesPerSec,
                        status = DownloadStatus.DOWNLOADING,
                        progress = prog.percent
                    )
                    if (cancelledIds.contains(updated.id) || discardedIds.contains(updated.id)) return@let
                    val cur = tasks[updated.id]
                    if (cur?.status == DownloadStatus.PAUSED ||
                        cur?.status == DownloadStatus.CANCELLED ||
                        cur?.status == DownloadStatus.COMPLETED ||
                        cur?.status == DownloadStatus.FAILED) {
                        return@let
                    }
                    tasks[updated.id] = updated
                    // Progress bypasses updateTask and only schedules the 500 ms delayed flush, so
                    // frequent ticks cost at most one post per batch.
                    flushPending = true
                    if (!postScheduled) {
                        postScheduled = true
                        handler.postDelayed(flushRunnable, flushDelayMs)
                    }
                }
            }
        }

        // Both branches remove the engine id and call startQueued, so a finished or ignored
        // download always frees its slot for the queue.
        val onResult: (DownloadResult) -> Unit = { result ->
            // 如果任务已被用户取消/暂停/丢弃，直接跳过（不走完成/失败逻辑）
            if (cancelledIds.contains(task.id) || discardedIds.contains(task.id)) {
                if (cancelledIds.contains(task.id)) {
                    Log.d("DownloadManager", "任务已被取消，忽略完成回调: ${task.id}")
                } else {
                    Log.d("DownloadManager", "任务已暂停，忽略完成回调: ${task.id}")
                }
                downloadIds.remove(task.id)
                startQueued()
            } else {
                tasks[task.id]?.let { old ->
                    when (result) {
                        is DownloadResult.Success -> {
                            val file = File(result.filePath)
                            if (file.exists() && file.length() != 0L) {
                                val expectedSize = old.fileSize
                                // Example: fileSize 1000 with an 800-byte file gives FAILED with
                                // an incomplete-file error; fileSize 0 means unknown and skips the
                                // check.
                                if (expectedSize > 0 && file.length() < expectedSize) {
                                    updateTask(old.copy(
                                        status = DownloadStatus.FAILED,
                                        speed = 0,
                                        error = "文件不完整：已下载 ${file.length()} / $expectedSize"
                                    ))
                                } else {
                                    updateTask(old.copy(
                                        filePath = result.filePath,
                                        fileSize = result.fileSize,
                                        downloadedSize = result.fileSize,
                                        status = DownloadStatus.COMPLETED,
                                        progress = 100,
                                        speed = 0,
                                        completedAt = System.currentTimeMillis(),
                                        apkVersion = result.apkVersion
                                    ))
                                }
                            } else {
                                updateTask(old.copy(
                                    status = DownloadStatus.FAILED,
                                    speed = 0,
                                    error = "下载完成后文件不可用，请重试"
                                ))
                            }
                        }
                        is DownloadResult.Failure -> {
                            updateTask(old.copy(
                                status = DownloadStatus.FAILED,
                                speed = 0,
                                error = result.error
                            ))
                        }
                    }
                }
                downloadIds.remove(task.id)
                startQueued()
            }
        }

        // Every reported status is applied except DOWNLOADING on a PAUSED task.
        val onStatus: (DownloadStatus) -> Unit = { status ->
            if (!cancelledIds.contains(task.id) && !discardedIds.contains(task.id)) {
                tasks[task.id]?.let { old ->
                    // 如果已暂停，不再接受 DOWNLOADING 状态更新
                    if (status == DownloadStatus.DOWNLOADING && old.status == DownloadStatus.PAUSED) return@let
                    updateTask(old.copy(status = status))
                }
            }
        }

        val downloadId = engine.startDownload(
            task = effectiveTask,
            onProgress = onProgress,
            onResult = onResult,
            onStatus = onStatus
        )
        // A negative id is not stored, so stopTask cannot cancel that download through
        // activeCalls.
        if (downloadId >= 0) {
            downloadIds[task.id] = downloadId
        }
    }

    fun markFileMissing(taskId: String) {
        val task = tasks[taskId] ?: return
        // FAILED is terminal, so updateTask flushes at once.
        updateTask(task.copy(
            status = DownloadStatus.FAILED,
            error = "文件已被删除或移动"
        ))
    }

    /** 获取下载完成的文件（UI 可调用） */
    fun getCompletedFile(taskId: String): File? {
        val task = tasks[taskId] ?: return null
        if (task.status != DownloadStatus.COMPLETED) return null
        val file = File(task.filePath)
        // Returns null unless the task is COMPLETED and its file exists with a non-zero length.
        return if (file.exists() && file.length() > 0) file else null
    }

    /** 暂停：取消请求，保留 <fileName>.downloading，继续时按 Range 续传 */
    fun pauseDownload(taskId: String) {
        val task = tasks[taskId] ?: return
        // QUEUED tasks can be paused too; stopTask takes them out of the queue.
        if (task.status != DownloadStatus.DOWNLOADING && task.status != DownloadStatus.CONNECTING &&
            task.status != DownloadStatus.QUEUED) return
        // Marked before stopTask so that a result from the cancelled call takes the ignore branch
        // in onResult.
        discardedIds.add(taskId)
        stopTask(task, false)
        updateTask(task.copy(status = DownloadStatus.PAUSED, speed = 0))
        startQueued()
    }

    /** 继续（待下载/排队/暂停/失败的任务）：从已下载的临时文件处续传 */
    fun resumeDownload(taskId: String) {
        val task = tasks[taskId] ?: return
        if (task.status != DownloadStatus.PENDING && task.status != DownloadStatus.QUEUED &&
            task.status != DownloadStatus.PAUSED && task.status != DownloadStatus.FAILED) return
        // Both marks are cleared and the id removed from the queue, so the fresh start is neither
        // suppressed nor queued twice.
        discardedIds.remove(taskId)
        cancelledIds.remove(taskId)
        synchronized(queue) { queue.remove(taskId) }
        val restarted = task.copy(status = DownloadStatus.PENDING, speed = 0, error = null)
        tasks[taskId] = restarted
        // data: URLs are handled on a DownloadWorker thread instead of the engine, so they never
        // use a slot or the queue.
        if (task.url.startsWith("data:", ignoreCase = true)) {
            Thread(DownloadWorker(this, task.url, task.fileName, restarted)).start()
        } else {
            // startDownload may still mark the task QUEUED when both slots are busy.
            startDownload(restarted)
        }
    }

    fun retryDownload(taskId: String) = resumeDownload(taskId)

    /**
     * 取消：停止下载并删除临时文件。已完成或已取消的行上只剩这个按钮，按下即移除该记录
     * （已完成的文件保留）。
     */
    fun cancelDownload(taskId: String) {
        // Marked before stopTask so that any late callback from the cancelled call is dropped.
        val task = tasks[taskId] ?: return
        cancelledIds.add(taskId)
        stopTask(task, true)
        // A COMPLETED or CANCELLED row is removed outright; stopTask deletes only the .downloading
        // file, so a finished file stays on disk.
        if (task.status == DownloadStatus.COMPLETED || task.status == DownloadStatus.CANCELLED) {
            tasks.remove(taskId)
            flushNow()
        } else {
            updateTask(task.copy(status = DownloadStatus.CANCELLED, speed = 0))
        }
        startQueued()
    }

    /** 删除：停止下载，移除记录，删除临时文件和已下载的文件 */
    fun deleteDownload(taskId: String) {
        // Removed first, so callbacks that look up tasks[taskId] find nothing to update.
        val task = tasks.remove(taskId) ?: return
        cancelledIds.add(taskId)
        stopTask(task, true)
        // Only completed downloads have their final file and related temp files deleted; for other
        // states stopTask removes only the .downloading file.
        if (task.status == DownloadStatus.COMPLETED) cleanTempFiles(task.filePath)
        flushNow()
        startQueued()
    }

    /** 取出队列并取消进行中的请求；dropPartial 时删除引擎的 <fileName>.downloading */
    private fun stopTask(task: DownloadTask, dropPartial: Boolean) {
        synchronized(queue) { queue.remove(task.id) }
        // Cancels the call stored under this task's engine id, if one is still registered.
        downloadIds.remove(task.id)?.let { engine.activeCalls[it]?.cancel() }
        // With dropPartial false, the partial file stays on disk so that resuming can continue
        // with a Range request.
        if (dropPartial) File(engine.getDownloadDir(), "${task.fileName}.downloading").delete()
    }

    /**
     * Each pass takes the head id under the lock while fewer than two downloads are active; every
     * pass removes an id, so the loop ends.
     */
    private fun startQueued() {
        while (true) {
            val nextId = synchronized(queue) {
                if (queue.isNotEmpty() && countActiveDownloads() < 2) {
                    queue.removeFirst()
                } else null
            } ?: break
            // Cancelled or deleted ids are dropped from the queue without being started.
            if (cancelledIds.contains(nextId) || !tasks.containsKey(nextId)) continue
            val task = tasks[nextId] ?: continue
            Log.d("DownloadManager", "队列调度下一个下载: ${task.fileName}")
            startDownload(task)
        }
    }

    /**
     * With a task, the intent carries its id, file name and progress; with null, it only starts
     * the service.
     */
    private fun notifyService(task: DownloadTask?) {
        val intent = Intent(context, DownloadService::class.java)
        if (task != null) {
            intent.putExtra("task_id", task.id)
            intent.putExtra("task_file_name", task.fileName)
            intent.putExtra("task_progress", task.progress)
        }
        context.startService(intent)
    }

    /**
     * Terminal or PAUSED tasks are flushed at once, while hot ones wait for the delayed flush.
     * Example: PAUSED saves now, DOWNLOADING within about 500 ms.
     */
    fun updateTask(task: DownloadTask) {
        tasks[task.id] = task
        val isHot = task.status != DownloadStatus.COMPLETED
                   && task.status != DownloadStatus.FAILED
                   && task.status != DownloadStatus.CANCELLED
                   && task.status != DownloadStatus.PAUSED
        saveNeeded = true
        if (!isHot) {
            flushNow()
        } else {
            flushPending = true
            if (!postScheduled) {
                postScheduled = true
                handler.postDelayed(flushRunnable, flushDelayMs)
            }
        }

        // 任务完成/失败/取消/暂停时，通知 Service 停止前台
        DownloadService.instance?.let { service ->
            when (task.status) {
                // The task has already been stored, so it no longer counts as active in the check
                // below.
                DownloadStatus.COMPLETED, DownloadStatus.FAILED,
                DownloadStatus.CANCELLED, DownloadStatus.PAUSED -> {
                    // Only once no other download is running; stopForeground(false) leaves the
                    // notification shown while the service leaves the foreground.
                    if (countActiveDownloads() == 0) service.stopForeground(false)
                }
                else -> {}
            }
        }
    }

}
