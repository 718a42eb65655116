/*
 * FAQ web page; the remote URL is used only when AppConfig enables remote URLs.
 */
package com.ralteto.blog.ui.faq

import com.ralteto.blog.AppConfig
import com.ralteto.blog.WebViewFragment

class FaqFragment : WebViewFragment() {
    override fun getUrl(): String = if (AppConfig.useRemoteUrls) AppConfig.faqUrl else "https://faq.maker.example/"
}
