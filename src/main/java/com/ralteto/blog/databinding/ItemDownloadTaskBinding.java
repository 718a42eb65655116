package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the item_download_task layout file.
 */
public final class ItemDownloadTaskBinding implements ViewBinding {
}
