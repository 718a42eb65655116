/*
 * Holds one game item card. It caches its text views and three buttons, routes four click targets
 * through ItemSearchClickListener instances that share this holder, and copies text to the
 * clipboard with short feedback on the ID button. The adapter fills item and itemActionListener
 * during bind.
 */
package com.ralteto.blog.ui.items

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralteto.blog.R

class ItemSearchViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Callbacks the adapter passes in: one takes the item with an integer action code, the other
     * takes only the item.
     */
    interface ItemActionListener {
        fun onItemAction(item: GameItem, action: Int)
        fun onItemDetails(item: GameItem)
    }

    lateinit var item: GameItem
    lateinit var itemActionListener: ItemActionListener

    val nameView: TextView = itemView.findViewById(R.id.itemNameText)
    val idView: TextView = itemView.findViewById(R.id.itemIdText)
    val copyButton: Button = itemView.findViewById(R.id.copyIdButton)
    val recipeButton: Button = itemView.findViewById(R.id.recipeButton)
    val addButton: Button = itemView.findViewById(R.id.addCraftingButton)

    init {
        // Codes 0 to 3 tell apart card, copy, recipe and add taps inside the shared listener
        // class.
        itemView.setOnClickListener(ItemSearchClickListener(this, 0))
        copyButton.setOnClickListener(ItemSearchClickListener(this, 1))
        recipeButton.setOnClickListener(ItemSearchClickListener(this, 2))
        addButton.setOnClickListener(ItemSearchClickListener(this, 3))
    }

    /**
     * Puts the string on the clipboard as a plain-text clip and shows a check mark on the ID
     * button. The label goes back to "ID" after 1200 ms.
     */
    fun copyIdToClipboard(id: String) {
        val clipboard = itemView.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("item_id", id)
        clipboard.setPrimaryClip(clip)
        copyButton.text = "✓"
        itemView.postDelayed({ copyButton.text = "ID" }, 1200)
    }
}
