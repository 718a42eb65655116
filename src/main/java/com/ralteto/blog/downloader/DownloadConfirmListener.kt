/*
 * Handles the confirm button of a download dialog: it closes the dialog, sends the WebView back,
 * works out a referer, and then either saves a data: URL on a background DownloadWorker or builds
 * an HTTP DownloadTask with cookies and a free file name. A new HTTP task is stored in
 * DownloadManager.tasks, flushed and started only when no unfinished task for the same URL exists.
 * Once an activity is available, the download page is always shown at the end.
 */
package com.ralteto.blog.downloader

import android.app.Dialog
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import java.io.File
import java.net.URL
import java.net.URLDecoder

class DownloadConfirmListener(
    private val dialog: Dialog,
    private val handler: BrowserDownloadHandler,
    private val url: String,
    private val contentDisposition: String?,
    private val mimeType: String?
) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
        handler.webView?.goBack()
        // Without an activity nothing further happens: no task is created and no page is shown.
        val act = handler.activity ?: return

        // 获取当前页面 URL 作为 Referer
        // Any exception, including a malformed download URL in the fallback, yields an empty
        // referer rather than aborting the download.
        val referer = try {
            val pageUrl = handler.webView?.url
            if (!pageUrl.isNullOrEmpty()) pageUrl
            else {
                // Fallback: 用下载 URL 的源作为 Referer
                val uri = URL(url)
                "${uri.protocol}://${uri.host}/"
            }
        } catch (e: Exception) { "" }

        val manager = DownloadManager.getInstance(act)

        // data: URL 走 Base64 直接保存
        if (url.startsWith("data:", ignoreCase = true)) {
            // data: URLs skip the cookie, duplicate and name-collision steps below and get a
            // timestamped name instead.
            saveBase64Data(url, manager)
            act.showDownloadPage()
            return
        }

        // 获取 Cookie
        val cookieManager = CookieManager.getInstance()
        val cookie = cookieManager.getCookie(url) ?: ""

        // 从 URL 提取文件名
        val displayName = extractFileName(url, contentDisposition, mimeType)
        val dir = manager.engine.getDownloadDir()
        // 文件已存在时追加序号
        val base = displayName.substringBeforeLast(".")
        val ext = displayName.substringAfterLast(".", "")
        var finalName = displayName
        var copy = 1
        // For an existing "file.tar.gz" the names tried next are "file.tar (1).gz", then "file.tar
        // (2).gz" and so on; a name without a dot becomes "name (1)".
        while (File(dir, finalName).exists()) {
            finalName = if (ext.isNotEmpty() && ext != finalName) "$base ($copy).$ext" else "$displayName ($copy)"
            copy++
        }

        // 检查是否有相同 URL 的进行中任务
        val existingTask = manager.tasks.values.find { 
            // Only a task that is not COMPLETED, CANCELLED or FAILED counts as a duplicate, so a
            // finished or failed URL can be downloaded again.
            it.url == url && 
            (it.status != DownloadStatus.COMPLETED && it.status != DownloadStatus.CANCELLED && it.status != DownloadStatus.FAILED)
        }
        
        // While a duplicate is running no task is added, but the download page is still opened
        // below.
        if (existingTask == null) {
            // The task counts as an APK if its name ends in .apk in any letter case or if the MIME
            // type is the Android package type.
            val task = DownloadTask(
                url = url,
                fileName = finalName,
                filePath = File(manager.engine.getDownloadDir(), finalName).absolutePath,
                referer = referer,
                cookies = cookie,
                isApk = finalName.endsWith(".apk", true) || mimeType == "application/vnd.android.package-archive"
            )
            manager.tasks[task.id] = task
            manager.urgentFlush = true
            manager.flushNow()
            manager.startDownload(task)
        }

        act.showDownloadPage()
    }

    /**
     * Tries, in order: the filename* UTF-8 form of Content-Disposition, the plain filename form,
     * the last URL path segment, an extension taken from the MIME type, and finally a timestamped
     * download_ name.
     */
    private fun extractFileName(url: String, disposition: String?, mimeType: String?): String {
        // data: URL 专用处理
        if (url.startsWith("data:", ignoreCase = true)) {
            // For data: URLs the name is image_ plus the current milliseconds, with the MIME
            // type's extension, else the one parsed from the URI, else png.
            val mimeExt = if (!mimeType.isNullOrEmpty()) {
                DownloadManager.extensionForMimeType(mimeType)
            } else {
                ""
            }
            val ext = if (mimeExt.isNotEmpty()) mimeExt else {
                val (_, e) = DownloadManager.parseDataUri(url)
                e
            }
            return if (ext.isNotEmpty()) "image_${System.currentTimeMillis()}.${ext}"
                else "image_${System.currentTimeMillis()}.png"
        }

        var fileName: String? = null

        // 方式1：从 Content-Disposition 获取
        if (!disposition.isNullOrEmpty()) {
            try {
                // 优先匹配 filename*=UTF-8''xxx 格式
                val filenameStarRegex = Regex("""filename\*\s*=\s*(?:UTF-8|utf-8)''(.+?)(?:;|$)""")
                val starMatch = filenameStarRegex.find(disposition)
                if (starMatch != null) {
                    fileName = URLDecoder.decode(starMatch.groupValues[1].trim(), "UTF-8")
                } else {
                    // 匹配 filename="xxx"（引号内可含空格和分号）或 filename=xxx 格式
                    val filenameRegex = Regex("""filename\s*=\s*(["']?)(.+?)\1\s*(?:;|$)""")
                    val match = filenameRegex.find(disposition)
                    if (match != null) {
                        var name = match.groupValues[2].trim()
                        // 尝试 URL 解码
                        try {
                            // URLDecoder also turns "+" into a space, so report+v2.pdf becomes
                            // "report v2.pdf"; a malformed % sequence keeps the name undecoded.
                            name = URLDecoder.decode(name, "UTF-8")
                        } catch (_: Exception) {}
                        fileName = name
                    }
                }
            } catch (e: Exception) {
                // The error is only logged; fileName stays null and the URL path is tried next.
                Log.e("DownloadManager", "解析Content-Disposition失败", e)
            }
        }

        // 方式2：从 URL 路径获取
        // 如果 fileName 没有扩展名，继续从 URL 路径补充
        if (fileName == null || !fileName.contains(".")) {
            // 移除查询参数和锚点
            val cleanUrl = url.substringBefore("?").substringBefore("#")
            // 获取 URL 路径的最后一部分
            val pathPart = cleanUrl.substringAfterLast("/", cleanUrl)
            
            // URL 解码
            var decodedPath: String? = null
            try {
                decodedPath = URLDecoder.decode(pathPart, "UTF-8")
            } catch (_: Exception) {}
            
            // 如果路径部分有扩展名（如 .jpg, .png），使用它
            if (decodedPath != null && decodedPath.contains(".")) {
                fileName = decodedPath
            } else {
                val ext = if (mimeType != null && mimeType.isNotEmpty()) DownloadManager.extensionForMimeType(mimeType) else ""
                fileName = if (decodedPath != null && ext.isNotEmpty()) {
                    // 路径部分没有扩展名，用 mimeType 推断
                    "$decodedPath.$ext"
                } else if (fileName != null && ext.isNotEmpty()) {
                    // 用 mimeType 补充扩展名
                    "$fileName.$ext"
                } else if (ext.isNotEmpty()) {
                    "download_${System.currentTimeMillis()}.$ext"
                } else {
                    decodedPath ?: "download_${System.currentTimeMillis()}"
                }
            }
        }
        
        // 只保留路径的最后一段作为文件名
        fileName = fileName?.substringAfterLast('/')?.substringAfterLast('\\')?.trim()

        // 兜底方案
        if (fileName.isNullOrEmpty() || fileName == "." || fileName == "..") {
            // The stripping above turns "../x.apk" into "x.apk"; a name left empty, "." or ".." is
            // replaced by a timestamped one.
            fileName = "download_${System.currentTimeMillis()}"
        }
        
        return fileName
    }

    private fun saveBase64Data(dataUrl: String, manager: DownloadManager) {
        val (_, extFromUri) = DownloadManager.parseDataUri(dataUrl)
        // Same naming as the data: branch of extractFileName but without the MIME-type lookup.
        val fileName = if (extFromUri.isNotEmpty()) "image_${System.currentTimeMillis()}.${extFromUri}"
        else "image_${System.currentTimeMillis()}.png"

        val task = DownloadTask(
            url = dataUrl,
            fileName = fileName,
            filePath = File(manager.engine.getDownloadDir(), fileName).absolutePath,
            status = DownloadStatus.PENDING,
            referer = "",
            cookies = "",
            isApk = false
        )
        // The task has to be in manager.tasks before the worker starts, because TaskResultUpdater
        // looks it up by id and drops the result when it is missing.
        manager.tasks[task.id] = task
        manager.urgentFlush = true
        manager.flushNow()

        Thread(DownloadWorker(manager, dataUrl, fileName, task)).start()
    }
}
