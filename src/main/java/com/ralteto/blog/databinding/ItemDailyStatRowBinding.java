package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the item_daily_stat_row layout file.
 */
public final class ItemDailyStatRowBinding implements ViewBinding {
}
