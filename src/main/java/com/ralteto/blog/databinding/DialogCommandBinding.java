package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the dialog_command layout file.
 */
public final class DialogCommandBinding implements ViewBinding {
}
