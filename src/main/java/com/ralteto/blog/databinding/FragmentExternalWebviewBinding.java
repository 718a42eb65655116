package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the fragment_external_webview layout file.
 */
public final class FragmentExternalWebviewBinding implements ViewBinding {
}
