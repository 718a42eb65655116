package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the fragment_downloader layout file.
 */
public final class FragmentDownloaderBinding implements ViewBinding {
}
