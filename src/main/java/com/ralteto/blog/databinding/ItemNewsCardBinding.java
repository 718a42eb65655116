package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the item_news_card layout file.
 */
public final class ItemNewsCardBinding implements ViewBinding {
}
