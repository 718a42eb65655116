/*
 * Blog web page; the remote URL is used only when AppConfig enables remote URLs.
 */
package com.ralteto.blog.ui.blog

import com.ralteto.blog.AppConfig
import com.ralteto.blog.WebViewFragment

class BlogFragment : WebViewFragment() {
    override fun getUrl(): String = if (AppConfig.useRemoteUrls) AppConfig.blogUrl else "https://blog.maker.example/"
}
