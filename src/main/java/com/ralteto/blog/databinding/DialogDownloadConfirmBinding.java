package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the dialog_download_confirm layout file.
 */
public final class DialogDownloadConfirmBinding implements ViewBinding {
}
