/*
 * Feeds a RecyclerView with CraftingMaterial rows. ListAdapter diffs each submitted list off the
 * main thread using MaterialDiffCallback. Holders are built from the material card layout, and
 * each bind copies the row's data and the shared action listener into the holder.
 */
package com.ralteto.blog.ui.items

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.ralteto.blog.R

class CraftingMaterialAdapter(
    private val itemActionListener: ItemSearchViewHolder.ItemActionListener
) : ListAdapter<CraftingMaterial, CraftingMaterialViewHolder>(MaterialDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CraftingMaterialViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_card_crafting_material, parent, false)
        return CraftingMaterialViewHolder(view)
    }

    override fun onBindViewHolder(holder: CraftingMaterialViewHolder, position: Int) {
        val material = getItem(position)
        // The holder's lateinit fields are reassigned on every bind, so a recycled holder always
        // carries the material at its current position, not an earlier one.
        holder.material = material
        holder.itemActionListener = itemActionListener
        holder.nameView.text = material.name
        holder.idView.text = "ID：${material.id}"
        holder.countView.text = "×${material.count}"
    }

    class MaterialDiffCallback : DiffUtil.ItemCallback<CraftingMaterial>() {
        /**
         * Rows match by id, so a changed name or count for the same id is animated as an update
         * rather than a removal plus an insertion. Full data-class equality then decides whether
         * the row is rebound.
         */
        override fun areItemsTheSame(oldItem: CraftingMaterial, newItem: CraftingMaterial): Boolean = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: CraftingMaterial, newItem: CraftingMaterial): Boolean = oldItem == newItem
    }
}
