/*
 * Shows download tasks as cards in a RecyclerView, with each card's look driven by the task's
 * status and file type. Lists submitted to the ListAdapter are diffed through
 * DownloadDiffCallback, so only changed rows are rebound. Because view holders are recycled,
 * onBindViewHolder rewrites the card's shared views on every bind, so no state is left over from
 * an earlier task. The one action listener given to the adapter is attached to every holder it
 * binds.
 */
package com.ralteto.blog.downloader

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.ralteto.blog.R

/**
 * The same listener instance is handed to every bound holder, so card button events reach one
 * receiver and are told apart by the holder's taskId.
 */
class DownloadAdapter(private val listener: DownloadViewHolder.DownloadActionListener) :
    ListAdapter<DownloadTask, DownloadViewHolder>(DownloadDiffCallback()) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself; passing parent
        // still lets the layout's params resolve against it.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_download_card, parent, false)
        return DownloadViewHolder(view)
    }

    override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) {
        val task = getItem(position)
        // Set on every bind because a recycled holder may last have shown a different task.
        holder.taskId = task.id
        holder.actionListener = listener

        holder.statusText.text = task.fileName

        // 更新进度条
        if (task.progress == -1) {
            // A progress of -1 means no percentage is known, so the bar animates instead of
            // showing a value.
            holder.progressBar.isIndeterminate = true
        } else {
            holder.progressBar.isIndeterminate = false
            // The bar is only written when the value differs, so rebinding with unchanged progress
            // leaves the view as it is.
            if (holder.progressBar.progress != task.progress) {
                holder.progressBar.progress = task.progress
            }
        }

        // 默认隐藏时间文本
        holder.timeText.visibility = android.view.View.GONE

        // 更新状态信息
        val status = task.status
        val pauseBtn = holder.pauseButton
        val context = holder.context
        val pathText = holder.pathText

        val fileNameText = holder.fileNameText

        // Each branch sets the path text and colour, speedText, sizeText visibility, progress bar
        // visibility and button flags. A new status branch must set all of them too, or a recycled
        // card keeps the values from its last task.
        when (status) {
            DownloadStatus.PENDING -> {
                pathText.text = context.getString(R.string.status_waiting)
                pathText.setTextColor(context.getColor(R.color.theme_on_surface_variant))
                holder.speedText.text = DownloadViewHolder.formatSize(task.fileSize)
                holder.sizeText.visibility = android.view.View.GONE
                holder.progressBar.visibility = android.view.View.GONE
                // PENDING and CONNECTING pass the same flags, with only the second set to true.
                holder.updateButtonVisibility(false, true, false, false, false, false)
            }
            DownloadStatus.QUEUED -> {
                pathText.text = "等待中"
                pathText.setTextColor(context.getColor(R.color.theme_on_surface_variant))
                holder.speedText.text = DownloadViewHolder.formatSize(task.fileSize)
                holder.sizeText.visibility = android.view.View.GONE
                holder.progressBar.visibility = android.view.View.GONE
                holder.updateButtonVisibility(true, true, false, false, false, false)
                // In the QUEUED and DOWNLOADING branches the first button is shown and its label
                // is set to match the state. PENDING and CONNECTING hide that button, so its label
                // is left alone.
                pauseBtn.text = context.getString(R.string.button_start)
            }
            DownloadStatus.CONNECTING -> {
                pathText.text = "连接中..."
                pathText.setTextColor(context.getColor(R.color.theme_primary))
                holder.speedText.text = DownloadViewHolder.formatSize(task.fileSize)
                holder.sizeText.visibility = android.view.View.GONE
                holder.progressBar.visibility = android.view.View.VISIBLE
                holder.updateButtonVisibility(false, true, false, false, false, false)
            }
            DownloadStatus.DOWNLOADING -> {
                // An unknown total (-1) shows a text label. Otherwise the number is shown
                // directly, so a progress of 42 reads "42%".
                pathText.text = if (task.progress == -1) "下载中..." else "${task.progress}%"
                pathText.setTextColor(context.getColor(R.color.theme_primary))
                holder.speedText.text = DownloadViewHolder.formatSize(task.downloadedSize) + " / " + DownloadViewHolder.formatSize(task.fileSize)
                holder.sizeText.visibility = android.view.View.VISIBLE
                // Units switch at 1024 and 1024², e.g. 512 gives "512 B/s", 2048 gives "2 KB/s"
                // and 3145728 gives "3.00 MB/s". A speed of zero or less shows an empty string.
                // String.format uses the default locale for the decimal separator.
                holder.sizeText.text = when {
                    task.speed <= 0 -> ""
                    task.speed < 1024 -> "${task.speed} B/s"
                    task.speed < 1024 * 1024 -> String.format("%.0f KB/s", task.speed / 1024.0)
                    else -> String.format("%.2f MB/s", task.speed / (1024.0 * 1024.0))
                }
                holder.progressBar.visibility = android.view.View.VISIBLE
                holder.updateButtonVisibility(true, true, false, false, false, false)
                pauseBtn.text = context.getString(R.string.button_pause)
            }
            DownloadStatus.PAUSED -> {
                pathText.text = context.getString(R.string.status_paused)
                pathText.setTextColor(context.getColor(R.color.theme_on_surface_variant))
                holder.speedText.text = DownloadViewHolder.formatSize(task.downloadedSize) + " / " + DownloadViewHolder.formatSize(task.fileSize)
                holder.sizeText.visibility = android.view.View.GONE
                holder.progressBar.visibility = android.view.View.VISIBLE
                holder.updateButtonVisibility(true, true, false, false, false, false)
                pauseBtn.text = context.getString(R.string.button_resume)
            }
            DownloadStatus.COMPLETED -> {
                pathText.text = context.getString(R.string.status_complete)
                pathText.setTextColor(context.getColor(R.color.theme_success))
                holder.speedText.text = DownloadViewHolder.formatSize(task.fileSize)
                holder.sizeText.visibility = android.view.View.GONE
                holder.progressBar.visibility = android.view.View.GONE
                // APK文件显示安装按钮
                if (task.isApk) {
                    // The two COMPLETED cases differ only in the sixth flag, which is true only
                    // for APK tasks.
                    holder.updateButtonVisibility(false, false, false, true, true, true)
                } else {
                    holder.updateButtonVisibility(false, false, false, true, true, false)
                }
            }
            DownloadStatus.FAILED -> {
                pathText.text = context.getString(R.string.status_failed)
                pathText.setTextColor(context.getColor(R.color.theme_error))
                // A failure with no stored error message falls back to the generic failed text.
                // FAILED is the only status that makes timeText visible.
                holder.timeText.text = task.error ?: context.getString(R.string.status_failed)
                holder.timeText.visibility = android.view.View.VISIBLE
                holder.speedText.text = DownloadViewHolder.formatSize(task.downloadedSize)
                holder.sizeText.visibility = android.view.View.GONE
                holder.progressBar.visibility = android.view.View.VISIBLE
                holder.updateButtonVisibility(false, false, true, true, false, false)
            }
            DownloadStatus.CANCELLED -> {
                // timeText was already hidden above. This branch hides it again, so either line
                // alone keeps the card in the same state.
                holder.timeText.visibility = android.view.View.GONE
                pathText.text = "已取消"
                pathText.setTextColor(context.getColor(R.color.theme_error))
                holder.speedText.text = DownloadViewHolder.formatSize(task.downloadedSize)
                holder.sizeText.visibility = android.view.View.GONE
                holder.progressBar.visibility = android.view.View.GONE
                holder.updateButtonVisibility(false, false, false, true, false, false)
            }
        }

        // 处理 APK 文件类型显示
        if (task.isApk) {
            holder.errorText.visibility = View.GONE
            holder.progressText.visibility = View.VISIBLE
            // For APKs, progressText holds the version when it is known, or else the file name.
            // fileNameText is reused here as a short type badge.
            holder.progressText.text = task.apkVersion ?: task.fileName // 使用版本号
            fileNameText.text = "APK" // 显示“APK”
            fileNameText.visibility = View.VISIBLE
        }
        else {
            holder.progressText.visibility = View.GONE

            // Takes only the part after the last dot, so "archive.tar.gz" gives "gz". A name with
            // no dot gives "", which hides the badge below.
            val fileExtension = task.fileName.substringAfterLast(".", "").lowercase()
            // The "apk" case here covers files with that extension whose isApk flag is false.
            // Several Office formats fold into one label (docx gives DOC). Unlisted extensions are
            // uppercased and cut to four characters, e.g. "torrent" becomes "TORR".
            fileNameText.text = when (fileExtension) {
                // APK & Installers
                "apk" -> "APK"
                "exe" -> "EXE"
                "msi" -> "MSI"
                "dmg" -> "DMG"

                // Compressed
                "zip" -> "ZIP"
                "rar" -> "RAR"
                "7z" -> "7Z"
                "tar" -> "TAR"
                "gz" -> "GZ"

                // Video
                "mp4" -> "MP4"
                "mkv" -> "MKV"
                "avi" -> "AVI"
                "mov" -> "MOV"

                // Audio
                "mp3" -> "MP3"
                "wav" -> "WAV"
                "flac" -> "FLAC"
                "aac" -> "AAC"

                // Images
                "jpg" -> "JPG"
                "jpeg" -> "JPEG"
                "png" -> "PNG"
                "gif" -> "GIF"
                "webp" -> "WEBP"

                // Documents
                "pdf" -> "PDF"
                "doc", "docx" -> "DOC"
                "xls", "xlsx" -> "XLS"
                "ppt", "pptx" -> "PPT"
                "txt" -> "TXT"
                "csv" -> "CSV"

                // Other
                "xml" -> "XML"
                "json" -> "JSON"

                // Default
                else -> fileExtension.uppercase().take(4) // 限制长度
            }
            // Ensure the text view is visible if there is text to show
            fileNameText.visibility = if (fileExtension.isNotEmpty()) View.VISIBLE else View.GONE
            // errorText is shown only for non-APK tasks with an exe or msi extension. The APK
            // branch hides it, so no recycled card keeps it visible.
            holder.errorText.visibility = if (fileExtension == "exe" || fileExtension == "msi") View.VISIBLE else View.GONE
        }
    }

    /**
     * Tasks are matched across lists by id, so a task keeps its row as it changes. Its contents
     * compare with DownloadTask's equals, and any difference in the fields that equals checks
     * causes a rebind.
     */
    class DownloadDiffCallback : DiffUtil.ItemCallback<DownloadTask>() {
        override fun areItemsTheSame(oldItem: DownloadTask, newItem: DownloadTask): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: DownloadTask, newItem: DownloadTask): Boolean {
            return oldItem == newItem
        }
    }
}
