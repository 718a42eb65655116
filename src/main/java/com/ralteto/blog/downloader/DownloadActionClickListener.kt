package com.ralteto.blog.downloader

import android.view.View

/**
 * Action codes: 0 resume, 1 delete, 2 open, 3 cancel, 4 pause, any other value retry.
 */
class DownloadActionClickListener(
    private val holder: DownloadViewHolder,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val holder = holder
        // Reads id and listener at click time, so recycled holders act on their current task;
        // clicks without either do nothing.
        val taskId = holder.taskId ?: return
        val callback = holder.actionListener ?: return
        when (action) {
            0 -> callback.onResume(taskId)
            1 -> callback.onDelete(taskId)
            2 -> callback.onOpen(taskId)
            3 -> callback.onCancel(taskId)
            4 -> callback.onPause(taskId)
            else -> callback.onRetry(taskId)
        }
    }
}
