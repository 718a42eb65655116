/*
 * Click handler that opens a card's url through the fragment's openNewsLink.
 */
package com.ralteto.blog.ui.home

import android.view.View
import com.ralteto.blog.AppConfig

class CardClickListener(val fragment: HomeFragment, val card: Any, val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        // Actions 0 and 1 cast card to CardItem, any other action to NewsItem; a mismatched type
        // throws.
        when (action) {
            0 -> fragment.openNewsLink((card as AppConfig.CardItem).url)
            1 -> fragment.openNewsLink((card as AppConfig.CardItem).url)
            else -> fragment.openNewsLink((card as AppConfig.NewsItem).url)
        }
    }
}
