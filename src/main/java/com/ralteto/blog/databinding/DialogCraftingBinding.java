package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the dialog_crafting layout file.
 */
public final class DialogCraftingBinding implements ViewBinding {
}
