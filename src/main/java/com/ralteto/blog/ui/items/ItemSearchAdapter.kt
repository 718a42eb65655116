/*
 * Shows GameItem search results in a RecyclerView. ListAdapter diffs submitted lists with
 * ItemDiffCallback, and holders come from the game item card layout. Each bind hands the holder
 * its item and the shared action listener, fills the name and id text, and shows or hides the
 * recipe button based on ItemRepository's recipe map.
 */
package com.ralteto.blog.ui.items

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.ralteto.blog.R

class ItemSearchAdapter(
    private val itemActionListener: ItemSearchViewHolder.ItemActionListener
) : ListAdapter<GameItem, ItemSearchViewHolder>(ItemDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemSearchViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_card_game_item, parent, false)
        return ItemSearchViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemSearchViewHolder, position: Int) {
        val item = getItem(position)
        // Reassigned on every bind, so a recycled holder's lateinit item always matches its
        // current position.
        holder.item = item
        holder.itemActionListener = itemActionListener

        holder.nameView.text = item.name
        holder.idView.text = "物品ID：${item.id}"

        // The recipe button appears only when recipesByResultId holds this id, so recipes must load
        // before binding.
        val hasRecipe = ItemRepository.recipesByResultId[item.id] != null
        holder.recipeButton.visibility = if (hasRecipe) View.VISIBLE else View.GONE
        holder.addButton.visibility = View.VISIBLE
    }

    class ItemDiffCallback : DiffUtil.ItemCallback<GameItem>() {
        /**
         * Identity is the id alone; data-class equality then decides whether the row needs
         * rebinding.
         */
        override fun areItemsTheSame(oldItem: GameItem, newItem: GameItem): Boolean = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: GameItem, newItem: GameItem): Boolean = oldItem == newItem
    }
}
