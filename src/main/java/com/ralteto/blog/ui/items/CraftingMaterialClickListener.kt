/*
 * Handles clicks on a crafting material row. Action types 0 and 1 copy the material's id through
 * the holder. Any other type wraps the material's id and name in a GameItem and passes it to the
 * holder listener's onItemAction, with the material's count as the amount. Nothing happens while
 * the holder has no material.
 */
package com.ralteto.blog.ui.items

import android.view.View

class CraftingMaterialClickListener(
    private val holder: CraftingMaterialViewHolder,
    private val actionType: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (actionType) {
            0 -> {
                holder.material?.let { m ->
                    holder.copyIdToClipboard(m.id.toString())
                }
            }

            1 -> {
                holder.material?.let { m ->
                    holder.copyIdToClipboard(m.id.toString())
                }
            }
            else -> {
                holder.material?.let { m ->
                    holder.itemActionListener?.onItemAction(
                        GameItem(id = m.id, name = m.name),
                        m.count
                    )
                }
            }
        }
    }
}
