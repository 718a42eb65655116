package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the fragment_home layout file.
 */
public final class FragmentHomeBinding implements ViewBinding {
}
