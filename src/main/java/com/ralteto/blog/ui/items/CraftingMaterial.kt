/*
 * Immutable record of one crafting ingredient: item id, display name and quantity.
 */
package com.ralteto.blog.ui.items

data class CraftingMaterial(val id: Int, val name: String, val count: Int)
