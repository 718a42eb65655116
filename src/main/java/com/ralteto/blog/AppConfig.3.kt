/*
 * Holds app-wide settings: a companion object keeps mutable defaults for remote endpoints, tab
 * labels, a feature switch and optional share settings, and nested data classes describe the JSON
 * payloads for the about page, a domain allowlist and share channels. Every companion field is
 * @Volatile, so a write on one thread is seen by later reads on other threads, but read-then-write
 * sequences are not atomic. Every data class property has a default, so each class also gets a
 * no-argument constructor and absent fields stay null, false or empty. Nothing here loads or
 * parses data; callers assign the fields and build the models.
 */
package com.ralteto.blog

/**
 * The outer class has no instance state. All shared values live in the companion, so they are read
 * as AppConfig.fieldName without creating an object. shareConfig starts as null and stays null
 * until a caller assigns it.
 */
class AppConfig {

    // ---- 全局可变配置（无 Context 依赖） ----
    companion object {
        /** 关于页 JSON 远程地址 */
        @Volatile var aboutJsonUrl: String = "https://blog.example/about.json"
        /** items API 基础地址 */
        @Volatile var itemsBaseUrl: String = "https://blog.example/items/"
        /** 帖子Tab显示的标签名（默认“物品”） */
        @Volatile var itemLabel: String = "物品"
        /** 第二Tab显示的标签名（默认“答疑”） */
        @Volatile var secondaryLabel: String = "答疑"
        /** 功能开关，默认关闭 */
        @Volatile var enabled: Boolean = false

        /** 默认客户端配置 url */
        @Volatile var clientConfigUrl: String = "https://blog.example/app.json"
        /** 分享配置 */
        @Volatile var shareConfig: ShareConfig? = null
    }

    /** 远程 JSON: 响应包装 */
    data class AboutResponse(
        @Suppress("PropertyName") val code: Int = 0,
        @Suppress("PropertyName") val message: String = "",
        @Suppress("PropertyName") val data: AboutJson? = null
    )

    /** 域名允许列表配置（inverted 时使用 invertedDomains） */
    data class Allowlist(
        val enabled: Boolean = true,
        val inverted: Boolean = false,
        val domains: List<String> = emptyList(),
        val invertedDomains: List<String> = emptyList()
    )

    /** 远程 JSON: data 字段结构 */
    data class AboutJson(
        @Suppress("PropertyName") val description: String? = null,
        @Suppress("PropertyName") val developer: String? = null,
        @Suppress("PropertyName") val website_name: String? = null,
        @Suppress("PropertyName") val website_url: String? = null,
        @Suppress("PropertyName") val website_text: String? = null,
        @Suppress("PropertyName") val feedback_email: String? = null,
        @Suppress("PropertyName") val feedback_subject: String? = null,
        @Suppress("PropertyName") val feedback_text: String? = null,
        @Suppress("PropertyName") val privacy_url: String? = null,
        @Suppress("PropertyName") val privacy_text: String? = null,
        @Suppress("PropertyName") val terms_url: String? = null,
        @Suppress("PropertyName") val terms_text: String? = null,
        @Suppress("PropertyName") val kefu_url: String? = null,
        @Suppress("PropertyName") val kefu_text: String? = null,
        @Suppress("PropertyName") val icp_text: String? = null,
        @Suppress("PropertyName") val icp_enabled: Boolean? = null,
        @Suppress("PropertyName") val icp_url: String? = null,
        @Suppress("PropertyName") val copyright: String? = null
    )

    /** 分享配置 */
    data class ShareConfig(
        val appId: String? = null,
        val appKey: String? = null,
        val wechat: ShareChannel? = null,
        val alipay: ShareChannel? = null,
        val sina: ShareChannel? = null,
        val tencent: ShareChannel? = null,
        val qq: ShareChannel? = null
    )

    /** 分享渠道开关 */
    data class ShareChannel(
        val enable: Boolean = false
    )
}
