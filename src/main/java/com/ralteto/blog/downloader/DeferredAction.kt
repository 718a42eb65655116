/*
 * A Runnable that handles every mode the same way. It casts target to a list and extra to a
 * DownloadFragment, then scrolls that fragment's list to the top.
 */
package com.ralteto.blog.downloader

class DeferredAction(
    val position: Int,
    val mode: Int,
    val target: Any,
    val extra: Any?
) : Runnable {

    override fun run() {
        when (mode) {
            else -> {
                val list = target as List<*>
                val fragment = extra as DownloadFragment
                val size = list.size
                
                // 如果目标位置有效且大于0，确保索引范围正确
                if (size > position && position > 0) {
                    fragment.recyclerView.scrollToPosition(0)
                }
            }
        }
    }
}
