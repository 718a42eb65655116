package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the fragment_launch_stats layout file.
 */
public final class FragmentLaunchStatsBinding implements ViewBinding {
}
