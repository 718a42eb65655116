package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the fragment_about layout file.
 */
public final class FragmentAboutBinding implements ViewBinding {
}
