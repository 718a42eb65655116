package com.ralteto.blog.downloader

import android.view.View

/**
 * Action codes as DownloadViewHolder sets them: 0 pause, 1 resume, 2 retry, 3 cancel, 4 open, any
 * other value delete.
 */
class DownloadActionClickListener(
    private val holder: DownloadViewHolder,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Reads id and listener at click time, so recycled holders act on their current task;
        // clicks without either do nothing.
        val taskId = holder.taskId ?: return
        val callback = holder.actionListener ?: return
        when (action) {
            0 -> callback.onPause(taskId)
            1 -> callback.onResume(taskId)
            2 -> callback.onRetry(taskId)
            3 -> callback.onCancel(taskId)
            4 -> callback.onOpen(taskId)
            else -> callback.onDelete(taskId)
        }
    }
}
