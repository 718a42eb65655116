/*
 * Routes search-bar and version clicks to the offline items fragment by action code.
 */
package com.ralteto.blog.ui.items

class OfflineItemsClickListener(val fragment: OfflineItemsFragment, val action: Int) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View) {
        when (action) {
            0 -> fragment.searchInput.text.clear()
            // Searches only when the input holds non-blank text; a blank query does nothing.
            1 -> { val q = fragment.searchInput.text.toString(); if (q.isNotBlank()) fragment.performSearch(q) }
            2 -> fragment.searchInput.text.clear()
            3 -> fragment.setVersion("052")
            else -> fragment.setVersion("044")
        }
    }
}
