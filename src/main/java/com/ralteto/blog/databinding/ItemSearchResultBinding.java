package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the item_search_result layout file.
 */
public final class ItemSearchResultBinding implements ViewBinding {
}
