/*
 * Holds the app's runtime settings in one process-wide singleton and updates them from JSON
 * responses. loadConfig parses a config response, overrides the blog, items and FAQ URLs and
 * titles from its tabs map, then sets aboutLoaded. loadVersion parses a version response into a
 * fresh UpdateData. Each field is volatile, so every single write is seen by other threads, but a
 * group of writes is not atomic, and a reader may see a new URL alongside an old title.
 */
package com.ralteto.blog

import com.google.gson.Gson

object AppConfig {

    @Volatile
    var blogUrl: String = "https://blog.sample.example/"

    @Volatile
    var itemsBaseUrl: String = "https://blog.sample.example/items/"

    @Volatile
    var faqUrl: String = "https://faq.sample.example/"

    @Volatile
    var blogTitle: String = "博客"

    @Volatile
    var itemLabel: String = "物品"

    @Volatile
    var secondaryLabel: String = "答疑"

    @Volatile
    var aboutLoaded: Boolean = false

    @Volatile
    var homePage: HomePageData? = null

    @Volatile
    var enabled: Boolean = false

    @Volatile
    var update: UpdateData? = null

    @Volatile
    var shareConfig: ShareConfig? = null

    /**
     * Only a response with code 200 and non-null data changes anything. Any exception, such as one
     * from malformed JSON, is swallowed and leaves every field as it was.
     */
    fun loadConfig(json: String) {
        try {
            val response = Gson().fromJson(json, ConfigResponse::class.java)
            val data = response.data
            if (response.code == 200 && data != null) {
                val tabs = data.tabs
                if (tabs != null) {
                    // Blank values from the server keep the current ones.
                    tabs["nav_blog"]?.let { tab ->
                        if (tab.enabled) {
                            // For a tab {enabled: true, url: "", title: "News"}, blogUrl keeps its
                            // current value and blogTitle becomes "News". A missing or disabled
                            // tab changes neither field.
                            blogUrl = tab.url.ifBlank { blogUrl }
                            blogTitle = tab.title.ifBlank { blogTitle }
                        }
                    }
                    tabs["nav_items"]?.let { tab ->
                        if (tab.enabled) {
                            itemsBaseUrl = tab.url.ifBlank { itemsBaseUrl }
                            itemLabel = tab.title.ifBlank { itemLabel }
                        }
                    }
                    tabs["nav_faq"]?.let { tab ->
                        if (tab.enabled) {
                            faqUrl = tab.url.ifBlank { faqUrl }
                            secondaryLabel = tab.title.ifBlank { secondaryLabel }
                        }
                    }
                }
                // Set even when tabs is absent, so it records a successful response rather than
                // that any tab was applied.
                aboutLoaded = true
            }
        } catch (e: Exception) {}
    }

    /**
     * update is replaced as a whole on each code-200 response that carries data, and stays
     * unchanged otherwise. Absent fields fall back to 0, empty strings, a default title and false.
     */
    fun loadVersion(json: String) {
        try {
            val response = Gson().fromJson(json, VersionResponse::class.java)
            response.data?.let { data ->
                if (response.code == 200) {
                    update = UpdateData(
                        data.version_code ?: 0,
                        data.version_name ?: "",
                        data.update_title ?: "发现新版本",
                        data.update_content ?: "",
                        data.download_url ?: "",
                        data.force_update ?: false
                    )
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * Every property has a default, so AboutData() yields a complete value and callers pass only
     * the fields they want to override. icpEnabled defaults to false and icpText to empty.
     */
    data class AboutData(
        val description: String = "示例团队官方应用，提供博客浏览、物品展示、下载管理等功能。",
        val developer: String = "开发者：示例团队",
        val websiteName: String = "官网：www.sample.example",
        val websiteUrl: String = "https://www.sample.example",
        val websiteText: String = "访问官网",
        val feedbackEmail: String = "feedback@sample.example",
        val feedbackSubject: String = "示例团队APP反馈",
        val feedbackText: String = "意见反馈",
        val privacyUrl: String = "https://blog.sample.example/privacy",
        val privacyText: String = "隐私政策",
        val termsUrl: String = "https://blog.sample.example/terms",
        val termsText: String = "服务条款",
        val kefuUrl: String = "https://work.weixin.qq.com/kfid/YOUR_KFID",
        val kefuText: String = "联系客服",
        val icpText: String = "",
        val icpEnabled: Boolean = false,
        val icpUrl: String = "https://beian.miit.gov.cn/",
        val copyright: String = "© 2026 示例团队"
    )

}
