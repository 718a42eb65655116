package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the activity_splash layout file.
 */
public final class ActivitySplashBinding implements ViewBinding {
}
