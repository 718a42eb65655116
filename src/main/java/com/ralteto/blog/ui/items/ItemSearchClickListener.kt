/*
 * Handles clicks on a search result row, choosing the action by actionType. Types 0 and 1 copy the
 * item's id, 2 calls onItemDetails, and any other value calls onItemAction with amount 1. Each
 * branch does nothing while the holder has no item, and listener calls are also skipped when no
 * listener is set.
 */
package com.ralteto.blog.ui.items

import android.view.View

class ItemSearchClickListener(
    private val holder: ItemSearchViewHolder,
    private val actionType: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (actionType) {
            0 -> {
                holder.item?.let { item ->
                    holder.copyIdToClipboard(item.id.toString())
                }
            }

            1 -> {
                holder.item?.let { item ->
                    holder.copyIdToClipboard(item.id.toString())
                }
            }

            2 -> {
                holder.item?.let { item ->
                    holder.itemActionListener?.onItemDetails(item)
                }
            }
            else -> {
                holder.item?.let { item ->
                    holder.itemActionListener?.onItemAction(item, 1)
                }
            }
        }
    }
}
