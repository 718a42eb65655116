package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the fragment_debug layout file.
 */
public final class FragmentDebugBinding implements ViewBinding {
}
