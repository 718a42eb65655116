package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the fragment_items_offline layout file.
 */
public final class FragmentItemsOfflineBinding implements ViewBinding {
}
