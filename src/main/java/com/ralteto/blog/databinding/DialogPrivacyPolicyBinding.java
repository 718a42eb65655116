package com.ralteto.blog.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding names this class after the dialog_privacy_policy layout file.
 */
public final class DialogPrivacyPolicyBinding implements ViewBinding {
}
