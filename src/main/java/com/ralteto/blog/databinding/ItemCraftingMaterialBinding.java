package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the item_crafting_material layout file.
 */
public final class ItemCraftingMaterialBinding implements ViewBinding {
}
