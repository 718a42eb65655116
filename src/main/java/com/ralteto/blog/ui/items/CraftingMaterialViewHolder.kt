/*
 * Holds one crafting-material card. It looks up its views once, wires three click targets to
 * CraftingMaterialClickListener instances, and copies text to the clipboard with brief button
 * feedback. The adapter must assign material and itemActionListener during bind, because lateinit
 * properties throw if they are read before being set.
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

class CraftingMaterialViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    lateinit var material: CraftingMaterial
    lateinit var itemActionListener: ItemSearchViewHolder.ItemActionListener

    val nameView: TextView = itemView.findViewById(R.id.materialNameText)
    val idView: TextView = itemView.findViewById(R.id.materialIdText)
    val countView: TextView = itemView.findViewById(R.id.materialCountText)
    val copyButton: Button = itemView.findViewById(R.id.copyMaterialIdButton)

    init {
        val quantityButton: Button = itemView.findViewById(R.id.copyMaterialQuantityButton)
        // Each listener gets this holder and a distinct integer code: 0 for the whole card, 1 for
        // the ID button and 2 for the quantity button. The quantity button stays a local because
        // nothing else here touches it.
        itemView.setOnClickListener(CraftingMaterialClickListener(this, 0))
        copyButton.setOnClickListener(CraftingMaterialClickListener(this, 1))
        quantityButton.setOnClickListener(CraftingMaterialClickListener(this, 2))
    }

    /**
     * Writes the string as a plain-text clip and swaps the ID button label to a check mark, then
     * posts a reset to "ID" after 1200 ms. Quick repeat taps queue several resets, and each one
     * restores the same label.
     */
    fun copyIdToClipboard(id: String) {
        val clipboard = itemView.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("item_id", id)
        clipboard.setPrimaryClip(clip)
        copyButton.text = "✓"
        itemView.postDelayed({ copyButton.text = "ID" }, 1200)
    }
}
