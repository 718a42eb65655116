/*
 * Inflates the fragment_downloader layout, whose root must be a FrameLayout, and keeps that root
 * and its RecyclerView so callers reach both without repeated lookups.
 */
package com.ralteto.blog.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.ralteto.blog.R;

public final class FragmentDownloaderBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final RecyclerView recyclerView;

    private FragmentDownloaderBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // Looked up once here; if the layout has no view with this id, findViewById returns null
        // and the field stays null.
        this.recyclerView = rootView.findViewById(R.id.recyclerView);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentDownloaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The cast throws ClassCastException if the returned view is not a FrameLayout; with
        // attachToParent true and a non-null parent, LayoutInflater returns the parent rather than
        // the layout's root.
        return new FragmentDownloaderBinding((FrameLayout) inflater.inflate(R.layout.fragment_downloader, parent, attachToParent));
    }
}
