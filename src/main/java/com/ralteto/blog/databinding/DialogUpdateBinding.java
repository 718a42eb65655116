package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the dialog_update layout file.
 */
public final class DialogUpdateBinding implements ViewBinding {
}
