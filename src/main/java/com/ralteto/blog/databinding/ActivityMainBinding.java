/*
 * Holds the inflated activity_main root and looks up its four child views once by id, so callers
 * reach them as fields. The constructor is private, so inflate is the only way to get an instance.
 */
package com.ralteto.blog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralteto.blog.R;

/**
 * ViewBinding names this class after the activity_main layout file.
 */
public final class ActivityMainBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final BottomNavigationView bottomNavigation;
    public final FrameLayout fragmentContainer;
    public final FrameLayout overlayContainer;
    public final View overlayContent;

    private ActivityMainBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.bottomNavigation = rootView.findViewById(R.id.bottomNavigation);
        this.fragmentContainer = rootView.findViewById(R.id.fragmentContainer);
        this.overlayContainer = rootView.findViewById(R.id.overlayContainer);
        this.overlayContent = rootView.findViewById(R.id.overlayContent);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller must attach the root itself. The
        // cast expects the layout's root to be a FrameLayout; any other root throws
        // ClassCastException.
        return new ActivityMainBinding((FrameLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
