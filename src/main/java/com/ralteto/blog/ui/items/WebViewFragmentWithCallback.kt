/*
 * Lets a caller supply the page URL through a lambda; url is read from urlProvider on every access
 * and is empty while none is set.
 */
package com.ralteto.blog.ui.items

import com.ralteto.blog.WebViewFragment

class WebViewFragmentWithCallback : WebViewFragment() {
    var urlProvider: (() -> String)? = null
    override val url: String get() = urlProvider?.invoke() ?: ""
}
