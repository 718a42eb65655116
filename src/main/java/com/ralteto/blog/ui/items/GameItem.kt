/*
 * Searchable item entry pairing a numeric id with its display name.
 */
package com.ralteto.blog.ui.items

data class GameItem(val id: Int, val name: String)
