/*
 * Keeps process-wide settings in one singleton: an enabled flag and share settings that only
 * AppConfig can change, a label anyone may overwrite, and data classes for QQ login prompts and
 * privacy terms. @Volatile makes a write on one thread visible to readers on other threads.
 */
package com.ralteto.blog

object AppConfig {

    /**
     * Starts false, and its private setter lets only AppConfig's own members change it.
     */
    @Volatile var enabled = false
        private set

    /**
     * 分享功能配置
     */
    @Volatile var shareConfig: ShareConfig? = null
        /**
         * Stays null until AppConfig assigns it, so readers must handle null.
         */
        private set

    /**
     * Unlike the flags above, its setter is public, so any caller may replace the default label.
     */
    @Volatile var itemLabel: String = "物品"

    /**
     * QQ 授权配置数据类
     */
    data class QQAuthConfig(
        val title: String = "提示",
        val message: String = "因软件的特殊性，无法直接拉起 QQ 授权登录\n\n扫码方式：使用手机 QQ 扫描二维码登录\n\n推荐使用浏览器注册登录后，再使用账号密码在本软件登录",
        val warning: String = "扫码过程请勿将软件切到后台，可使用小窗模式，否则会导致登录失败！",
        val browserButton: String = "去浏览器",
        val scanButton: String = "继续扫码",
        val browserUrl: String = "https://blog.example/user-sign?tab=signin"
    )

    /**
     * 隐私配置 JSON 数据类
     */
    data class PrivacyJson(
        val title: String? = null,
        val content: String? = null,
        val agreement_url: String? = null,
        val agreement_text: String? = null,
        val privacy_url: String? = null,
        val privacy_text: String? = null,
        val exit_button: String? = null,
        val agree_button: String? = null
    )

    /**
     * Every field is nullable with no fallback text, unlike QQAuthConfig, so users must supply
     * their own defaults.
     */
    data class QQAuthConfigData(
        val title: String? = null,
        val message: String? = null,
        val warning: String? = null,
        val browser_button: String? = null,
        val scan_button: String? = null,
        val browser_url: String? = null
    )

    /**
     * A response without a data field leaves data null, and code stays 0.
     */
    data class PrivacyResponse(
        val code: Int = 0,
        val message: String = "",
        val data: PrivacyJson? = null
    )
}
