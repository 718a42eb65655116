/*
 * Lets a caller supply the page URL through a lambda; getUrl() reads urlProvider on every call
 * and is empty while none is set.
 */
package com.ralteto.blog.ui.items

import com.ralteto.blog.WebViewFragment

class WebViewFragmentWithCallback : WebViewFragment() {
    var urlProvider: (() -> String)? = null
    override fun getUrl(): String = urlProvider?.invoke() ?: ""
}
