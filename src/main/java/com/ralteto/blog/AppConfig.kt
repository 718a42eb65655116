/*
 * Holds the app's remotely supplied settings in one shared object, and turns raw JSON bodies into
 * immutable snapshots for the rest of the app to read. Each load method parses with a fresh
 * default Gson into a nullable *Json or *Response mirror of the wire format. It then copies that
 * into a non-null *Data class, filling gaps with fallbacks. The result is stored in a @Volatile
 * field, so readers on other threads see either the old snapshot or the whole new one. Parse
 * errors are swallowed, and a failed load leaves the previous value in place. loadConfig instead
 * overrides the blog, items and FAQ URLs and
 * titles from its tabs map, then sets useRemoteUrls. loadVersion parses a version response into a
 * fresh UpdateData. Each field is volatile, so every single write is seen by other threads, but a
 * group of writes is not atomic, and a reader may see a new URL alongside an old title.
 */
package com.ralteto.blog

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Each field is swapped as a whole object rather than changed in place, so the volatile write is
 * enough to publish a consistent snapshot without locking.
 */
object AppConfig {
    // ---- 全局可变配置（无 Context 依赖） ----
    @Volatile var blogUrl: String = "https://blog.example/"
    /** items API 基础地址 */
    @Volatile
    var itemsBaseUrl: String = "https://blog.example/items/"
    /** FAQ 帮助页地址 */
    @Volatile var faqUrl: String = "https://faq.example/"
    @Volatile var blogTabTitle: String = "博客"
    /** 帖子Tab显示的标签名（默认“物品”） */
    @Volatile var itemsTabTitle: String = "物品"
    /** 第二Tab显示的标签名（默认“答疑”） */
    @Volatile var faqTabTitle: String = "答疑"

    // Raised by loadConfig; until then the tabs use their built-in URLs and titles
    @Volatile
    var useRemoteUrls: Boolean = false

    /** 离线模式：物品页显示离线列表（默认开启） */
    @Volatile var offlineMode: Boolean = true

    /** 关于页 JSON 远程地址 */
    @Volatile var aboutJsonUrl: String = "https://blog.example/about.json"
    /** 默认客户端配置 url */
    @Volatile var clientConfigUrl: String = "https://blog.example/app.json"

    @JvmField
    @Volatile
    var closeOpenPage: Boolean = false

    /** 功能开关，默认关闭 */
    @Volatile
    var enabled: Boolean = false
    /**
     * Stays null until loadHomeCards receives a body with code 200 and a data object; a later
     * failed load does not clear it.
     */
    @Volatile var homePageData: HomePageData? = null

    // Set as soon as a home page load starts, whether or not parsing succeeds
    @Volatile var homeDataLoaded: Boolean = false
    // Set by SplashActivity when the home cards request fails, so the home tab stops waiting
    @Volatile var homeCardsFailed: Boolean = false
    /**
     * Replaced only by a loadPrivacy call whose body has code 200 and data; otherwise it keeps its
     * prior value, which starts as null.
     */
    @Volatile var privacyData: PrivacyData? = null

    @Volatile var aboutData: AboutData? = null

    @Volatile var updateData: UpdateData? = null

    /**
     * Unlike the other snapshots, this one is replaced by any body Gson can parse, because
     * loadBlockList checks no status code.
     */
    @Volatile var blockList: BlockListData? = null

    @Volatile var qqAuthConfig: QQAuthConfig? = null

    // ========== 分享配置 ==========
    /**
     * 分享功能配置
     * Stays null until assigned, so every reader must handle the null case.
     */
    @Volatile
    var shareConfig: ShareConfig? = null

    @Volatile var privacyLoaded: Boolean = false

    // ==================== ITEM 配置 ====================

    /** ITEM 基础 URL */
    @JvmField
    @Volatile
    var ITEMS_BASE_URL = "https://blog.example/items/"

    /** ITEM 子项标签 */
    @JvmField
    @Volatile
    var ITEM_LABEL = "物品"

    /** ITEM 功能启用状态 */
    @JvmField
    @Volatile
    var ITEM_ENABLED = false

    /** ITEM 分享配置 */
    @JvmField
    @Volatile
    var ITEM_SHARE_CONFIG: ShareConfig? = null

    /**
     * QQ 授权配置数据类
     * loadQQAuthConfig repeats title, the button texts and browserUrl as literal fallbacks, but
     * falls back to "" for message and warning, so a JSON body without those keys gives empty
     * texts where a directly built instance gives these defaults.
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
     * code is a nullable Int here, so a body without a code key parses to null and fails the 200
     * check in loadQQAuthConfig.
     */
    data class QQAuthConfigResponse(
        val code: Int? = null,
        val message: String? = null,
        val data: QQAuthConfigData? = null,
    )
    /**
     * The snake_case property names are the JSON keys themselves: a default Gson maps keys to
     * field names as written, so renaming a property silently drops that key.
     */
    data class QQAuthConfigJson(
        val title: String? = null,
        val message: String? = null,
        val warning: String? = null,
        val browser_button: String? = null,
        val scan_button: String? = null,
        val browser_url: String? = null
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

    /** 分享配置 */
    data class ShareConfig(
        val appId: String? = null,
        val appKey: String? = null,
        val wechat: ShareChannel? = null,
        val alipay: ShareChannel? = null,
        val sina: ShareChannel? = null,
        val tencent: ShareChannel? = null,
        val qq: ShareChannel? = null,
        val title: String = "分享到",
        val text: String = """🐣推荐一款超好用的迷你世界老版本资源分享综合性工具App！
由示例开发团队开发的安卓移动端APP，快来下载吧！

下载安装包：
https://downloads.example/app/"""
    )

    /** 分享渠道开关 */
    data class ShareChannel(
        val enable: Boolean = false
    )

    data class ShareResponse(
        val code: Int = 0,
        val message: String = "",
        val data: ShareJson? = null,
    )

    data class ShareJson(
        val title: String? = null,
        val text: String? = null,
    )

    /**
     * Like every *Json and *Response class here, all fields are nullable or defaulted, so omitted
     * keys do not stop parsing; the load methods turn the nulls into the non-null values of the
     * matching *Data class.
     */
    data class HomeResponse(
        val code: Int = 0,
        val msg: String? = null,
        val data: HomePageJson? = null
    )

    data class HomePageJson(
        val banner_title: String? = null,
        val cards: List<CardJson>? = null,
        val news_title: String? = null,
        val news: List<NewsJson>? = null
    )

    data class HomeData(
        val banner_title: String? = null,
        val cards: List<CardJson>? = null,
        val news_title: String? = null,
        val news: List<NewsJson>? = null
    )

    /**
     * Every field is nullable with a null default, so callers must handle each one missing.
     */
    data class CardJson(
        val id: String? = null,
        val title: String? = null,
        val subtitle: String? = null,
        val url: String? = null
    )

    /**
     * Every field is nullable, unlike NewsItem, whose fields default to non-null values such as
     * "primary".
     */
    data class NewsJson(
        val title: String? = null,
        val tag: String? = null,
        val tagColor: String? = null,
        val time: String? = null,
        val url: String? = null,
    )

    /**
     * The shape the app reads: every string is non-null and the lists are empty rather than null,
     * so callers need no null checks once homePageData itself is set.
     */
    data class HomePageData(
        val bannerTitle: String = "",
        val cards: List<CardItem> = emptyList(),
        val newsTitle: String = "",
        val news: List<NewsItem> = emptyList()
    )

    // ==================== 卡片条目 ====================

    data class CardItem(
        val id: String = "",
        val title: String = "",
        val subtitle: String = "",
        val url: String = ""
    )

    data class NewsItem(
        val title: String = "",
        val tag: String = "",
        val tagColor: String = "primary",
        val time: String = "",
        val url: String = "",
    )

    data class LaunchStatsData(
        val totalLaunches: Int,
        val dailyLaunches: Map<String, Int>,
        val todayCount: Int,
        val weekCount: Int,
    )

    data class LaunchStatsResponse(
        @SerializedName("total_launches")
        val totalLaunches: Int? = null,
        @SerializedName("daily_launches")
        val dailyLaunches: Map<String, Int>? = null,
    )

    /**
     * A response without a data field leaves data null, and code stays 0.
     */
    data class PrivacyResponse(
        val code: Int = 0,
        val message: String = "",
        val data: PrivacyJson? = null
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
    data class PrivacyData(
        val title: String = "用户协议与隐私政策",
        val content: String =
            """请你阅读并同意以下条款<br><br>在您使用本软件前，请仔细阅读<a href="{{agreement_url}}">{{agreement_text}}</a>和<a href="{{privacy_url}}">{{privacy_text}}</a><br><br>点击「同意」即表示您已阅读并同意上述条款。""",
        val agreementUrl: String = "https://www.sample-site.example/agreement",
        val agreementText: String = "《用户协议》",
        val privacyUrl: String = "https://www.sample-site.example/privacypolicy",
        val privacyText: String = "《隐私政策》",
        val exitButton: String = "退出软件",
        val agreeButton: String = "同意"
    )

    /**
     * Since all fields have defaults, UpdateData() alone is valid, giving versionCode 0, an empty
     * downloadUrl and forceUpdate false.
     */
    data class UpdateData(
        val versionCode: Int = 0,
        val versionName: String = "",
        val updateTitle: String = "发现新版本",
        val updateContent: String = "",
        val downloadUrl: String = "",
        val forceUpdate: Boolean = false
    )

    /** 服务端统一返回格式 */
    data class VersionResponse(
        val code: Int = 0,
        val message: String = "",
        val data: VersionJson? = null
    )

    /** data 内的版本信息结构 */
    data class VersionJson(
        val version_code: Int? = null,
        val version_name: String? = null,
        val update_title: String? = null,
        val update_content: String? = null,
        val download_url: String? = null,
        val force_update: Boolean? = null
    )

    data class ConfigData(
        val tabs: Map<String, TabInfo>? = null
    )

    /**
     * Defaults let every field be absent: code 0, empty message, null data.
     */
    data class ConfigResponse(
        val code: Int = 0,
        val message: String = "",
        val data: ConfigData? = null
    )

    // 标签页信息
    data class TabInfo(
        val title: String = "",
        val url: String = "",
        val enabled: Boolean = true,
    )

    /** 远程 JSON: 响应包装 */
    data class AboutResponse(
        @Suppress("PropertyName") val code: Int = 0,
        @Suppress("PropertyName") val message: String = "",
        @Suppress("PropertyName") val data: AboutJson? = null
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

    /**
     * This class mirrors a settings export with nested sections and has no code or data wrapper,
     * so it is parsed directly at the top level.
     */
    data class BlockListResponse(
        @SerializedName("code") val code: Int? = null,
        @SerializedName("message") val message: String? = null,
        @SerializedName("protocol-version") val protocolVersion: String? = null,
        @SerializedName("general-settings") val generalSettings: GeneralSettingsJson? = null,
        @SerializedName("extension-specific-settings") val extensionSettings: ExtensionSettingsJson? = null,
        @SerializedName("filters") val filters: FiltersJson? = null,
        @SerializedName("stealth") val stealth: StealthJson? = null,
        @SerializedName("version") val version: Int? = null,
        @SerializedName("enabled") val enabled: Boolean? = null,
        @SerializedName("rules") val rules: List<String>? = null
    )

    data class GeneralSettingsJson(
        @SerializedName("allow-acceptable-ads")
        val allowAcceptableAds: Boolean? = null,
        @SerializedName("show-blocked-ads-count")
        val showBlockedAdsCount: Boolean? = null,
        @SerializedName("autodetect-filters")
        val autodetectFilters: Boolean? = null,
        @SerializedName("safebrowsing-enabled")
        val safebrowsingEnabled: Boolean? = null,
        @SerializedName("filters-update-period")
        val filtersUpdatePeriod: Int? = null,
        @SerializedName("appearance-theme")
        val appearanceTheme: String? = null
    )

    data class ExtensionSettingsJson(
        @SerializedName("use-optimized-filters") val useOptimizedFilters: Boolean? = null,
        @SerializedName("collect-hits-count") val collectHitsCount: Boolean? = null,
        @SerializedName("allow-anonymized-usage-data") val allowAnonymizedUsageData: Boolean? = null,
        @SerializedName("show-context-menu") val showContextMenu: Boolean? = null,
        @SerializedName("show-info-about-adguard") val showInfoAboutAdguard: Boolean? = null,
        @SerializedName("show-app-updated-info") val showAppUpdatedInfo: Boolean? = null,
        @SerializedName("hide-rate-adguard") val hideRateAdguard: Boolean? = null,
        @SerializedName("user-rules-editor-wrap") val userRulesEditorWrap: Boolean? = null
    )

    data class FiltersJson(
        @SerializedName("enabled-filters") val enabledFilters: List<Int>? = null,
        @SerializedName("enabled-groups") val enabledGroups: List<Int>? = null,
        @SerializedName("custom-filters") val customFilters: List<String>? = null,
        @SerializedName("user-filter") val userFilter: UserFilterJson? = null,
        @SerializedName("allowlist") val allowlist: AllowlistJson? = null
    )

    //用户过滤器JSON配置
    /**
     * rules and disabledRules arrive as single strings; loadBlockList breaks them into lists with
     * splitLines.
     */
    data class UserFilterJson(
        @SerializedName("enabled")
        val enabled: Boolean? = null,
        @SerializedName("rules")
        val rules: String? = null,
        @SerializedName("disabled-rules")
        val disabledRules: String? = null
    )

    /**
     * Enabled and inverted stay null when their keys are absent, so callers must choose their own
     * default instead of assuming false.
     */
    data class AllowlistJson(
        @SerializedName("enabled") val enabled: Boolean? = null,
        @SerializedName("inverted") val inverted: Boolean? = null,
        @SerializedName("domains") val domains: List<String>? = null,
        @SerializedName("inverted-domains") val invertedDomains: List<String>? = null
    )

    /**
     * Gson maps each hyphenated JSON key onto its property. Every property is nullable and
     * defaults to null, so a key missing from the JSON stays null, which is distinct from an
     * explicit false or 0.
     */
    data class StealthJson(
        @SerializedName("stealth-disable-stealth-mode") val stealthDisableStealthMode: Boolean? = null,
        @SerializedName("stealth-hide-referrer") val stealthHideReferrer: Boolean? = null,
        @SerializedName("stealth-hide-search-queries") val stealthHideSearchQueries: Boolean? = null,
        @SerializedName("stealth-send-do-not-track") val stealthSendDoNotTrack: Boolean? = null,
        @SerializedName("stealth-block-webrtc") val stealthBlockWebrtc: Boolean? = null,
        @SerializedName("stealth-remove-x-client") val stealthRemoveXClient: Boolean? = null,
        @SerializedName("stealth-block-third-party-cookies") val stealthBlockThirdPartyCookies: Boolean? = null,
        @SerializedName("stealth-block-third-party-cookies-time") val stealthBlockThirdPartyCookiesTime: Int? = null,
        @SerializedName("stealth-block-first-party-cookies") val stealthBlockFirstPartyCookies: Boolean? = null,
        @SerializedName("stealth-block-first-party-cookies-time") val stealthBlockFirstPartyCookiesTime: Int? = null,
        @SerializedName("block-known-trackers") val blockKnownTrackers: Boolean? = null,
        @SerializedName("strip-tracking-parameters") val stripTrackingParameters: Boolean? = null,
    )

    /** 拦截列表数据 */
    data class BlockListData(
        val protocolVersion: String = "",

        // 通用设定
        val generalSettings: GeneralSettings = GeneralSettings(),

        // 扩充设定
        val extensionSettings: ExtensionSettings = ExtensionSettings(),

        // 过滤器
        val filters: Filters = Filters()
    )

    /**
     * Non-null counterpart of GeneralSettingsJson, with defaults such as "system" theme.
     */
    data class GeneralSettings(
        val allowAcceptableAds: Boolean = true,
        val showBlockedAdsCount: Boolean = true,
        val autodetectFilters: Boolean = true,
        val safebrowsingEnabled: Boolean = false,
        val filtersUpdatePeriod: Int = -1,
        val appearanceTheme: String = "system"
    )

    /**
     * Equality compares all eight flags.
     */
    data class ExtensionSettings(
        val useOptimizedFilters: Boolean = true,
        val collectHitsCount: Boolean = false,
        val allowAnonymizedUsageData: Boolean = false,
        val showContextMenu: Boolean = true,
        val showInfoAboutAdguard: Boolean = false,
        val showAppUpdatedInfo: Boolean = true,
        val hideRateAdguard: Boolean = false,
        val userRulesEditorWrap: Boolean = false
    )

    /**
     * Unlike FiltersJson, every field is non-null and defaults to an empty list or a freshly
     * constructed default instance.
     */
    data class Filters(
        val enabledFilters: List<Int> = emptyList(),
        val enabledGroups: List<Int> = emptyList(),
        val customFilters: List<String> = emptyList(),
        val userFilter: UserFilter = UserFilter(),
        val allowlist: Allowlist = Allowlist()
    )

    //用户过滤器数据模型
    data class UserFilter(
        val enabled: Boolean = true,
        val rules: List<String> = emptyList(),
        val disabledRules: List<String> = emptyList()
    )

    /** 域名允许列表配置（inverted 时使用 invertedDomains） */
    data class Allowlist(
        val enabled: Boolean = true,
        val inverted: Boolean = false,
        val domains: List<String> = emptyList(),
        val invertedDomains: List<String> = emptyList()
    )

    /**
     * Calling this with no arguments gives the baseline shown, with most hiding and blocking flags
     * on.
     */
    data class Stealth(
        val stealthDisableStealthMode: Boolean = true,
        val stealthHideReferrer: Boolean = true,
        val stealthHideSearchQueries: Boolean = true,
        val stealthSendDoNotTrack: Boolean = true,
        val stealthBlockWebrtc: Boolean = false,
        val stealthRemoveXClient: Boolean = false,
        val stealthBlockThirdPartyCookies: Boolean = true,
        val stealthBlockThirdPartyCookiesTime: Int = 2880,
        val stealthBlockFirstPartyCookies: Boolean = false,
        val stealthBlockFirstPartyCookiesTime: Int = 4320,
        val blockKnownTrackers: Boolean = false,
        val stripTrackingParameters: Boolean = false,
    )

    // Splits on real and escaped ("\\n", "\\r\\n", "\\r") line breaks, dropping blank lines
    fun splitLines(s: String): List<String> {
        // A blank or empty input returns an empty list at once, which is what loadBlockList gets
        // when a rules key is absent.
        if (s.isBlank()) return emptyList()
        // Example: the text a\nb (with the escape written as a backslash and n), then a real CR
        // LF, a real CR LF, and " c". Replacement turns the escape into a newline. Splitting on
        // newlines gives "a", "b\r", "\r" and " c". Trim strips the stray carriage returns and
        // spaces, and the blank entry is dropped, leaving [a, b, c].
        return s.replace("\\r\\n", "\n").replace("\\r", "\n").replace("\\n", "\n").split("\n").map { it.trim() }.filter { it.isNotBlank() }
    }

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
                            // current value and blogTabTitle becomes "News". A missing or disabled
                            // tab changes neither field.
                            blogUrl = tab.url.ifBlank { blogUrl }
                            blogTabTitle = tab.title.ifBlank { blogTabTitle }
                        }
                    }
                    tabs["nav_items"]?.let { tab ->
                        if (tab.enabled) {
                            itemsBaseUrl = tab.url.ifBlank { itemsBaseUrl }
                            itemsTabTitle = tab.title.ifBlank { itemsTabTitle }
                        }
                    }
                    tabs["nav_faq"]?.let { tab ->
                        if (tab.enabled) {
                            faqUrl = tab.url.ifBlank { faqUrl }
                            faqTabTitle = tab.title.ifBlank { faqTabTitle }
                        }
                    }
                }
                // Set even when tabs is absent, so it records a successful response rather than
                // that any tab was applied.
                useRemoteUrls = true
            }
        } catch (e: Exception) {}
    }

    /**
     * updateData is replaced as a whole on each code-200 response that carries data, and stays
     * unchanged otherwise. Absent fields fall back to 0, empty strings, a default title and false.
     */
    fun loadVersion(json: String) {
        try {
            val response = Gson().fromJson(json, VersionResponse::class.java)
            response.data?.let { data ->
                if (response.code == 200) {
                    updateData = UpdateData(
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
     * The flag is raised before parsing, so callers can tell that a load was tried even when
     * homePageData stays null or stale.
     */
    fun loadHomeCards(json: String) {
        homeDataLoaded = true
        try {
            val body = Gson().fromJson(json, HomeResponse::class.java)
            // A non-200 code or a missing data object leaves homePageData unchanged; homeDataLoaded is
            // still true.
            if (body.code != 200 || body.data == null) return
            val j = body.data!!
            // Missing strings become "", except a news tagColor, which becomes "primary". For
            // example, a news entry with only a title gives tag "", tagColor "primary", time ""
            // and url "".
            homePageData = HomePageData(
                bannerTitle = j.banner_title ?: "",
                cards = j.cards?.map { c -> CardItem(c.id ?: "", c.title ?: "", c.subtitle ?: "", c.url ?: "") } ?: emptyList(),
                newsTitle = j.news_title ?: "",
                news = j.news?.map { n -> NewsItem(n.title ?: "", n.tag ?: "", n.tagColor ?: "primary", n.time ?: "", n.url ?: "") } ?: emptyList()
            )
        } catch (_: Exception) {}
    }

    /**
     * Follows the same code-200 and data gate as loadHomeCards, but sets no loaded flag.
     */
    fun loadPrivacy(json: String) {
        try {
            val body = Gson().fromJson(json, PrivacyResponse::class.java)
            if (body.code == 200 && body.data != null) {
                val j = body.data!!
                // Each fallback reads the matching default from a fresh PrivacyData(), so a
                // missing key always tracks the class's constructor default, such as the
                // {{agreement_url}} template of content.
                privacyData = PrivacyData(
                    title = j.title ?: PrivacyData().title,
                    content = j.content ?: PrivacyData().content,
                    agreementUrl = j.agreement_url ?: PrivacyData().agreementUrl,
                    agreementText = j.agreement_text ?: PrivacyData().agreementText,
                    privacyUrl = j.privacy_url ?: PrivacyData().privacyUrl,
                    privacyText = j.privacy_text ?: PrivacyData().privacyText,
                    exitButton = j.exit_button ?: PrivacyData().exitButton,
                    agreeButton = j.agree_button ?: PrivacyData().agreeButton
                )
            }
        } catch (_: Exception) {}
    }

    /**
     * Same pattern as loadPrivacy: only a body with code 200 and data replaces aboutData, and each
     * absent key takes the AboutData default.
     */
    fun loadAbout(json: String) {
        try {
            val body = Gson().fromJson(json, AboutResponse::class.java)
            if (body.code == 200 && body.data != null) {
                val j = body.data!!
                aboutData = AboutData(
                    description = j.description ?: AboutData().description,
                    developer = j.developer ?: AboutData().developer,
                    websiteName = j.website_name ?: AboutData().websiteName,
                    websiteUrl = j.website_url ?: AboutData().websiteUrl,
                    websiteText = j.website_text ?: AboutData().websiteText,
                    feedbackEmail = j.feedback_email ?: AboutData().feedbackEmail,
                    feedbackSubject = j.feedback_subject ?: AboutData().feedbackSubject,
                    feedbackText = j.feedback_text ?: AboutData().feedbackText,
                    privacyUrl = j.privacy_url ?: AboutData().privacyUrl,
                    privacyText = j.privacy_text ?: AboutData().privacyText,
                    termsUrl = j.terms_url ?: AboutData().termsUrl,
                    termsText = j.terms_text ?: AboutData().termsText,
                    kefuUrl = j.kefu_url ?: AboutData().kefuUrl,
                    kefuText = j.kefu_text ?: AboutData().kefuText,
                    icpText = j.icp_text ?: AboutData().icpText,
                    icpEnabled = j.icp_enabled ?: AboutData().icpEnabled,
                    icpUrl = j.icp_url ?: AboutData().icpUrl,
                    copyright = j.copyright ?: AboutData().copyright
                )
            }
        } catch (_: Exception) {}
    }

    /**
     * There is no status check, so a parsed JSON object always replaces blockList. All three
     * sections are built even when absent from the JSON, so after a successful load blockList's
     * generalSettings, extensionSettings and filters are never null.
     */
    fun loadBlockList(json: String) {
        try {
            val j = Gson().fromJson(json, BlockListResponse::class.java)
            blockList = BlockListData(
                protocolVersion = j.protocolVersion ?: "",
                generalSettings = GeneralSettings(
                    allowAcceptableAds = j.generalSettings?.allowAcceptableAds ?: true,
                    showBlockedAdsCount = j.generalSettings?.showBlockedAdsCount ?: true,
                    autodetectFilters = j.generalSettings?.autodetectFilters ?: true,
                    safebrowsingEnabled = j.generalSettings?.safebrowsingEnabled ?: false,
                    filtersUpdatePeriod = j.generalSettings?.filtersUpdatePeriod ?: -1,
                    appearanceTheme = j.generalSettings?.appearanceTheme ?: "system"
                ),
                extensionSettings = ExtensionSettings(
                    useOptimizedFilters = j.extensionSettings?.useOptimizedFilters ?: true,
                    collectHitsCount = j.extensionSettings?.collectHitsCount ?: false,
                    allowAnonymizedUsageData = j.extensionSettings?.allowAnonymizedUsageData ?: false,
                    showContextMenu = j.extensionSettings?.showContextMenu ?: true,
                    showInfoAboutAdguard = j.extensionSettings?.showInfoAboutAdguard ?: false,
                    showAppUpdatedInfo = j.extensionSettings?.showAppUpdatedInfo ?: true,
                    hideRateAdguard = j.extensionSettings?.hideRateAdguard ?: false,
                    userRulesEditorWrap = j.extensionSettings?.userRulesEditorWrap ?: false
                ),
                filters = Filters(
                    enabledFilters = j.filters?.enabledFilters ?: emptyList(),
                    enabledGroups = j.filters?.enabledGroups ?: emptyList(),
                    customFilters = j.filters?.customFilters ?: emptyList(),
                    userFilter = UserFilter(
                        enabled = j.filters?.userFilter?.enabled ?: true,
                        rules = splitLines(j.filters?.userFilter?.rules ?: ""),
                        disabledRules = splitLines(j.filters?.userFilter?.disabledRules ?: "")
                    ),
                    allowlist = Allowlist(
                        enabled = j.filters?.allowlist?.enabled ?: true,
                        inverted = j.filters?.allowlist?.inverted ?: false,
                        domains = j.filters?.allowlist?.domains ?: emptyList(),
                        invertedDomains = j.filters?.allowlist?.invertedDomains ?: emptyList()
                    )
                )
            )
        } catch (_: Exception) {}
    }

    /**
     * Replaces qqAuthConfig only on code 200 with data. A missing code fails the check because
     * QQAuthConfigResponse.code is nullable.
     */
    fun loadQQAuthConfig(json: String) {
        try {
            val body = Gson().fromJson(json, QQAuthConfigResponse::class.java)
            if (body.code == 200 && body.data != null) {
                val j = body.data!!
                // The fallbacks are literals rather than defaults read from a default instance as
                // loadPrivacy does; message and warning fall back to "".
                qqAuthConfig = QQAuthConfig(
                    title = j.title ?: "提示",
                    message = j.message ?: "",
                    warning = j.warning ?: "",
                    browserButton = j.browser_button ?: "去浏览器",
                    scanButton = j.scan_button ?: "继续扫码",
                    browserUrl = j.browser_url ?: "https://blog.example/user-sign?tab=signin"
                )
            }
        } catch (_: Exception) {}
    }

    /**
     * Replaces shareConfig only on code 200 with data; an absent title or text falls back to the
     * ShareConfig defaults through a fresh default instance.
     */
    fun loadShareConfig(json: String) {
        try {
            val body = Gson().fromJson(json, ShareResponse::class.java)
            if (body.code == 200 && body.data != null) {
                val j = body.data!!
                shareConfig = ShareConfig(
                    title = j.title ?: ShareConfig().title,
                    text = j.text ?: ShareConfig().text
                )
            }
        } catch (_: Exception) {}
    }
}
