package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the fragment_webview layout file.
 */
public final class FragmentWebviewBinding implements ViewBinding {
}
