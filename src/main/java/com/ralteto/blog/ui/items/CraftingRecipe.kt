/*
 * Parsed recipe: result name, result item id, yield count and ingredient list.
 */
package com.ralteto.blog.ui.items

data class CraftingRecipe(val name: String, val itemId: Int, val count: Int, val materials: List<CraftingMaterial>)
