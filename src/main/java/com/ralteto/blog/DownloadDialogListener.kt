/*
 * Handles a WebView download request by showing a themed alert dialog, in one of two modes chosen
 * by the caller. Mode 0 belongs to an external web view fragment and uses the alert layout only to
 * say that downloads are not supported there, with a single full-width button. Any other mode
 * belongs to a BrowserDownloadHandler. It works out a file name and type from the
 * Content-Disposition header, the URL and the MIME type. It shows a size from contentLength or has
 * a DownloadWorker thread look it up, and passes confirmation to DownloadConfirmListener.
 */
package com.ralteto.blog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.webkit.DownloadListener
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralteto.blog.downloader.BrowserDownloadHandler
import com.ralteto.blog.downloader.DownloadConfirmListener
import com.ralteto.blog.downloader.DownloadWorker

/**
 * owner must be an ExternalWebViewFragment for mode 0 and a BrowserDownloadHandler for any other
 * mode; a mismatched owner fails its cast in onDownloadStart.
 */
class DownloadDialogListener(private val mode: Int, private val owner: Any) : DownloadListener {

    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        when (mode) {
            0 -> {
                val fragment = owner as ExternalWebViewFragment
                val ctx = fragment.requireContext()
                // The theme follows the app_font_enabled setting, which counts as on when it has
                // never been stored.
                val themeResId =
                    if (ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                            .getBoolean("app_font_enabled", true)
                    ) R.style.Theme_RalteTo_Download_AppDefaultFont
                    else R.style.Theme_RalteTo_Download_SystemDefaultFont
                val dialog = Dialog(ctx, themeResId)
                dialog.setContentView(R.layout.dialog_alert)
                dialog.window?.let { window ->
                    window.setBackgroundDrawableResource(android.R.color.transparent)
                    // The width is 88% of the screen width and the height wraps the content; for
                    // example, 1080 px gives 950 px (950.4 truncated).
                    val width = (fragment.resources.displayMetrics.widthPixels * 0.88).toInt()
                    window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
                    // From API 31 the window blurs what lies behind it with radius 20 and dims
                    // lightly (0.2); older versions get no blur and a stronger dim (0.4).
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        val lp = window.attributes
                        lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                        lp.blurBehindRadius = 20
                        window.attributes = lp
                        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                        window.setDimAmount(0.2f)
                    } else {
                        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                        window.setDimAmount(0.4f)
                    }
                }
                // Hides every section of the shared alert layout except the title and buttons;
                // dialogMessage is hidden here and made visible again just below with the notice
                // text.
                dialog.findViewById<View>(R.id.dialogHeaderLayout)?.visibility = android.view.View.GONE
                dialog.findViewById<View>(R.id.dialogMessage)?.visibility = android.view.View.GONE
                dialog.findViewById<View>(R.id.dialogInfoContainer)?.visibility = android.view.View.GONE
                dialog.findViewById<View>(R.id.cardDetail1)?.visibility = android.view.View.GONE
                dialog.findViewById<View>(R.id.dialogMessage2)?.visibility = android.view.View.GONE
                dialog.findViewById<TextView>(R.id.dialogTitle3)?.text = "提示"
                dialog.findViewById<TextView>(R.id.dialogMessage)?.apply {
                    text = "不支持在主页内嵌浏览中调用下载引擎，请进入正确的底部tab板块"
                    visibility = android.view.View.VISIBLE
                    setTextColor(ContextCompat.getColor(ctx, R.color.alert_overlay))
                    textSize = 14f
                }
                dialog.findViewById<TextView>(R.id.btnCancel)?.apply {
                    text = "我知道了"
                    layoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    // Assigning layoutParams back makes the view request a new layout with the new
                    // width; changing the width field alone does not.
                    layoutParams = layoutParams
                }
                dialog.findViewById<View>(R.id.btnCancel)?.setOnClickListener(
                    DialogClickListener(dialog, fragment, 2)
                )
                dialog.show()
            }
            else -> {
                val handler = owner as BrowserDownloadHandler
                android.util.Log.d("Download", "DownloadListener触发: url=$url, disposition=$contentDisposition, mime=$mimetype")

                val ctx = handler.context
                val themeResId =
                    if (ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                            .getBoolean("app_font_enabled", true)
                    ) R.style.Theme_RalteTo_Download_AppDefaultFont
                    else R.style.Theme_RalteTo_Download_SystemDefaultFont
                val dialog = Dialog(ctx, themeResId)
                dialog.setContentView(R.layout.dialog_alert)
                dialog.window?.let { window ->
                    window.setBackgroundDrawableResource(android.R.color.transparent)
                    // The width comes from the window's own context, because in this mode there is
                    // no fragment, only the handler's context.
                    val windowWidth = (window.context.resources.displayMetrics.widthPixels * 0.88).toInt()
                    window.setLayout(windowWidth, WindowManager.LayoutParams.WRAP_CONTENT)
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        val lp = window.attributes
                        lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                        lp.blurBehindRadius = 20
                        window.attributes = lp
                        window.setBackgroundDrawableResource(android.R.color.transparent)
                        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                        window.setDimAmount(0.2f)
                        try {
                            // The overscan flag is best effort: any exception it throws is ignored
                            // so the dialog still shows.
                            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN)
                        } catch (e: Exception) {
                        }
                    } else {
                        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                        window.setDimAmount(0.4f)
                    }
                }

                // Tries the UTF-8 extended form filename*=UTF-8''... first and percent-decodes it;
                // for example, filename*=UTF-8''a%20b.pdf gives "a b.pdf". It returns null for a
                // null or empty header, for no match, or when parsing throws.
                fun parseFileNameFromContentDisposition(header: String?): String? = run {
                    if (header.isNullOrEmpty()) return@run null
                    try {
                        val filenameStarRegex =
                            "filename\\*\\s*=\\s*(?:UTF-8|utf-8)''(.+?)(?:;|$)"
                                .toRegex()
                        val starMatch = filenameStarRegex.find(header)
                        if (starMatch != null) {
                            val fn = starMatch.groupValues[1].trim()
                            // A bad percent escape here throws to the outer catch and makes the
                            // whole result null; the plain filename branch below keeps the raw
                            // text instead.
                            return@run java.net.URLDecoder.decode(fn, "UTF-8")
                        }
                        // A quoted name runs to its closing quote, spaces included; an unquoted
                        // one ends at ';'.
                        val filenameRegex = """filename\s*=\s*(["']?)(.+?)\1\s*(?:;|$)""".toRegex()
                        val match = filenameRegex.find(header)
                        if (match != null) {
                            val fn = match.groupValues[2].trim()
                            // URLDecoder also turns '+' into a space. If decoding fails, for
                            // example on a '%' not followed by two hex digits, the undecoded name
                            // is returned.
                            return@run try {
                                java.net.URLDecoder.decode(fn, "UTF-8")
                            } catch (e: Exception) {
                                fn
                            }
                        }
                        null
                    } catch (e: Exception) {
                        android.util.Log.e("Download", "解析Content-Disposition失败", e)
                        null
                    }
                }

                fun extractFileNameFromUrl(url: String): String? = run {
                    try {
                        val path = java.net.URL(url).path
                        val name = path.substringAfterLast("/", path).substringBefore("?")
                        if (name.isNotEmpty()) name else null
                    } catch (e: Exception) {
                        null
                    }
                }

                fun formatFileSize(bytes: Long): String =
                    BrowserDownloadHandler.formatFileSize(bytes)

                fun getExtensionForMime(mime: String?): String =
                    BrowserDownloadHandler.getExtensionForMimeType(mime ?: "")

                val headerName = parseFileNameFromContentDisposition(contentDisposition)
                // url is asserted non-null here, so a null url throws before any dialog is shown.
                val urlName = extractFileNameFromUrl(url!!)
                // An empty MIME string is treated like a missing one, so no extension is looked up
                // for it.
                val mime = mimetype?.takeIf { it.isNotEmpty() }
                val detectedMimeExt = if (mime != null) getExtensionForMime(mime) else ""

                // Prefer the Content-Disposition name, then the URL name, then build one from the MIME type
                val fileName = when {
                    // A name is used as is only if it contains a dot. For example, with no header,
                    // a URL name of report and a MIME type that maps to pdf, the third branch
                    // gives report.pdf. With neither name but an extension, a timestamped
                    // download_ name is built. With nothing at all, the URL name or the fixed
                    // unknown-file label is used.
                    headerName != null && headerName.contains(".") -> {
                        android.util.Log.d("Download", "从Content-Disposition获取文件名: $headerName")
                        headerName
                    }
                    urlName != null && urlName.contains(".") -> {
                        android.util.Log.d("Download", "从URL获取文件名: $urlName")
                        urlName
                    }
                    urlName != null && detectedMimeExt.isNotEmpty() -> {
                        val withExt = urlName + "." + detectedMimeExt
                        android.util.Log.d("Download", "补充MIME类型扩展名: $withExt")
                        withExt
                    }
                    // This branch is reached only when urlName is null, so a dotless header name
                    // gets the MIME extension added.
                    headerName != null && detectedMimeExt.isNotEmpty() -> "$headerName.$detectedMimeExt"
                    detectedMimeExt.isNotEmpty() -> "download_${System.currentTimeMillis()}.$detectedMimeExt"
                    else -> urlName ?: "未知文件"
                }

                dialog.findViewById<TextView>(R.id.dialogMessage).text = fileName
                val infoRow = dialog.findViewById<View>(R.id.dialogInfoContainer)
                val typeText = dialog.findViewById<TextView>(R.id.txtFileType)
                val sizeText = dialog.findViewById<TextView>(R.id.txtFileSize)

                // The type label comes from the text after the final name's last dot; Report.PDF
                // shows PDF and a.tar.gz shows GZ. The MIME extension is used only when that text
                // is empty, such as for a name ending in a dot.
                val displayedExt = fileName.substringAfterLast(".", "").lowercase()
                val displayType = when {
                    displayedExt.isNotEmpty() -> displayedExt
                    detectedMimeExt.isNotEmpty() -> detectedMimeExt
                    else -> ""
                }

                // The info row keeps the layout's own visibility unless a type or a size is known.
                if (displayType.isNotEmpty()) {
                    infoRow.visibility = android.view.View.VISIBLE
                    typeText.text = displayType.uppercase()
                }

                // A positive contentLength is formatted at once. Zero or a negative value, meaning
                // unknown, starts a thread running DownloadWorker with the URL, the handler and
                // the size and row views.
                if (contentLength > 0) {
                    sizeText.text = formatFileSize(contentLength)
                    infoRow.visibility = android.view.View.VISIBLE
                } else {
                    Thread(DownloadWorker(url, handler, sizeText, infoRow)).start()
                }

                dialog.findViewById<View>(R.id.btnCancel).setOnClickListener(
                    DialogDismissListener(dialog, 5)
                )
                // Confirmation receives the raw Content-Disposition and MIME values, not the
                // fileName worked out above.
                dialog.findViewById<View>(R.id.cardDetail1).setOnClickListener(
                    DownloadConfirmListener(dialog, handler, url, contentDisposition, mimetype)
                )

                dialog.show()
            }
        }
    }
}
