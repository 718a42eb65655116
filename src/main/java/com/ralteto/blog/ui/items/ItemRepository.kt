/*
 * Process-wide singleton that parses raw CSV resources into items and recipes, and exposes them as
 * shared mutable lists plus a map keyed by result item id. loadItems turns id,name lines into
 * GameItem values. loadRecipes uses such a list to attach names to ingredients. Both swallow any
 * exception and return whatever they parsed before the failure.
 */
package com.ralteto.blog.ui.items

import android.content.Context
import com.ralteto.blog.R

object ItemRepository {

    var isLoaded = false

    var allItems044: List<GameItem> = emptyList()

    var allItems: List<GameItem> = emptyList()

    var recipesByResultId: Map<Int, CraftingRecipe> = emptyMap()

    fun loadItems(context: Context, resId: Int): List<GameItem> {
        val result = mutableListOf<GameItem>()
        try {
            context.resources.openRawResource(resId).bufferedReader().use { reader ->
                reader.forEachLine { line ->
                    val trimmed = line.trim()
                    if (trimmed.isEmpty()) return@forEachLine
                    val commaIndex = trimmed.indexOf(',')
                    if (commaIndex <= 0) return@forEachLine
                    val idStr = trimmed.substring(0, commaIndex)
                    // The name is everything after the first comma, so "12,Iron Ore, refined"
                    // yields id 12 and name "Iron Ore, refined". A line with no comma, or a comma
                    // at index 0, is skipped.
                    val rawName = trimmed.substring(commaIndex + 1)
                    val id = idStr.toIntOrNull() ?: return@forEachLine
                    result.add(GameItem(id, rawName))
                }
            }
        } catch (_: Exception) {
        }
        return result
    }

    fun loadRecipes(context: Context, items: List<GameItem>): Map<Int, CraftingRecipe> {
        val itemNameMap = items.associate { it.id to it.name }
        val recipes = mutableMapOf<Int, CraftingRecipe>()

        try {
            context.resources.openRawResource(R.raw.formula)
                .bufferedReader()
                .use { reader ->
                    reader.readLine() // skip header row

                    reader.forEachLine { line ->
                        val parts = line.split(",")
                        // Columns 4 through 21 hold nine ingredient id/count pairs, so a row with
                        // fewer than 22 columns is dropped.
                        if (parts.size < 22) return@forEachLine

                        val name = parts[1].trim()
                        val itemId = parts[2].trim().toIntOrNull() ?: return@forEachLine
                        val formulaCount = parts[3].trim().toIntOrNull() ?: 1

                        val materials = mutableListOf<CraftingMaterial>()
                        // Slot i reads columns 4+2i and 5+2i; for example, slot 2 reads columns 8
                        // and 9. A slot is skipped when its id is non-numeric or 0, or when its
                        // count is non-positive.
                        for (i in 0 until 9) {
                            val matIdStr = parts.getOrNull(4 + i * 2) ?: break
                            val matCountStr = parts.getOrNull(5 + i * 2) ?: break
                            val matId = matIdStr.trim().toIntOrNull() ?: continue
                            if (matId == 0) continue
                            val matCount = matCountStr.trim().toIntOrNull() ?: 0
                            if (matCount <= 0) continue
                            // An ingredient missing from the item list shows its id as its name.
                            val matName = itemNameMap[matId] ?: matId.toString()
                            materials.add(CraftingMaterial(matId, matName, matCount))
                        }

                        if (name.isNotEmpty() && itemId > 0) {
                            // A later row with the same result id replaces the earlier one.
                            recipes[itemId] = CraftingRecipe(name, itemId, formulaCount, materials)
                        }
                    }
                }
        } catch (_: Exception) {
        }
        return recipes
    }
}
