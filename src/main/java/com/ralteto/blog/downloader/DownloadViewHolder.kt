/*
 * Holds the views of one row in a downloads list and routes taps on its six action buttons to a
 * shared listener. Each button gets its own click listener, built once with this holder and a code
 * from 0 to 5. The code that binds a row sets taskId and actionListener on the holder. formatSize
 * renders byte counts for display, and updateButtonVisibility shows or hides each button so a row
 * offers only the chosen actions.
 */
package com.ralteto.blog.downloader

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralteto.blog.R

class DownloadViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val fileNameText: TextView = view.findViewById(R.id.fileNameText)
    val statusText: TextView = view.findViewById(R.id.statusText)
    val progressText: TextView = view.findViewById(R.id.progressText)
    val progressBar: android.widget.ProgressBar = view.findViewById(R.id.progressBar)
    val speedText: TextView = view.findViewById(R.id.speedText)
    val sizeText: TextView = view.findViewById(R.id.sizeText)
    val pathText: TextView = view.findViewById(R.id.pathText)
    val errorText: TextView = view.findViewById(R.id.errorText)
    val timeText: TextView = view.findViewById(R.id.timeText)
    val pauseButton: Button = view.findViewById(R.id.pauseButton)
    val resumeButton: Button = view.findViewById(R.id.resumeButton)
    val retryButton: Button = view.findViewById(R.id.retryButton)
    val cancelButton: Button = view.findViewById(R.id.cancelButton)
    val openButton: Button = view.findViewById(R.id.openButton)
    val deleteButton: Button = view.findViewById(R.id.deleteButton)

    /**
     * Stays null until a task is bound to this row, while every listener method needs a non-null
     * id.
     */
    var taskId: String? = null
    var actionListener: DownloadActionListener? = null

    val context: Context = view.context

    init {
        // Codes 0 to 5 follow the order of the listener methods: pause, resume, retry, cancel,
        // open, delete. Because the click listeners hold the holder rather than an id, they are
        // wired only once, and rebinding the row only means changing taskId.
        pauseButton.setOnClickListener(DownloadActionClickListener(this, 0))
        resumeButton.setOnClickListener(DownloadActionClickListener(this, 1))
        retryButton.setOnClickListener(DownloadActionClickListener(this, 2))
        cancelButton.setOnClickListener(DownloadActionClickListener(this, 3))
        openButton.setOnClickListener(DownloadActionClickListener(this, 4))
        deleteButton.setOnClickListener(DownloadActionClickListener(this, 5))
    }

    interface DownloadActionListener {
        fun onPause(taskId: String)
        fun onResume(taskId: String)
        fun onRetry(taskId: String)
        fun onCancel(taskId: String)
        fun onOpen(taskId: String)
        fun onDelete(taskId: String)
    }

    companion object {
        fun formatSize(size: Long): String {
            // Zero or negative sizes show the unknown-size label rather than "0 B".
            if (size <= 0) return "未知大小"
            return when {
                size < 1024 -> "${size} B"
                // Uses integer division, so 1536 bytes shows as "1 KB". MB and GB keep one and two
                // decimals, so 1572864 bytes gives "1.5 MB". String.format uses the default
                // locale, so the decimal separator may be a comma.
                size < 1024 * 1024 -> "${size / 1024} KB"
                size < 1024 * 1024 * 1024 -> String.format("%.1f MB", size / (1024.0 * 1024))
                else -> String.format("%.2f GB", size / (1024.0 * 1024 * 1024))
            }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden buttons take no space and the visible ones close
     * up.
     */
    fun updateButtonVisibility(showPause: Boolean, showResume: Boolean, showRetry: Boolean, showCancel: Boolean, showOpen: Boolean, showDelete: Boolean) {
        pauseButton.visibility = if (showPause) View.VISIBLE else View.GONE
        resumeButton.visibility = if (showResume) View.VISIBLE else View.GONE
        retryButton.visibility = if (showRetry) View.VISIBLE else View.GONE
        cancelButton.visibility = if (showCancel) View.VISIBLE else View.GONE
        openButton.visibility = if (showOpen) View.VISIBLE else View.GONE
        deleteButton.visibility = if (showDelete) View.VISIBLE else View.GONE
    }
}
