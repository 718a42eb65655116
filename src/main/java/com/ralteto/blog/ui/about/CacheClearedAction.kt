package com.ralteto.blog.ui.about

import android.widget.TextView
import android.widget.Toast

/**
 * Runs after clearing to show the recomputed cache size and confirm with a toast.
 */
class CacheClearedAction(val textView: TextView, val fragment: AboutFragment) : () -> Unit {
    override fun invoke() {
        // The about page may be gone by the time the delayed refresh runs
        if (!fragment.isAdded) return
        val formattedSize = AboutFragment.formatSize(fragment.getCacheSize())
        textView.text = formattedSize
        Toast.makeText(fragment.requireContext(), "缓存已清理", Toast.LENGTH_SHORT).show()
    }
}
