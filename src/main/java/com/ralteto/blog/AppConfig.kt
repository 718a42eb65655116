/*
 * Holds the app's remotely supplied settings in one shared object, and turns raw JSON bodies into
 * immutable snapshots for the rest of the app to read. Each load method parses with a fresh
 * default Gson into a nullable *Json or *Response mirror of the wire format. It then copies that
 * into a non-null *Data class, filling gaps with fallbacks. The result is stored in a @Volatile
 * field, so readers on other threads see either the old snapshot or the whole new one. Parse
 * errors are swallowed, and a failed load leaves the previous value in place.
 */
package com.ralteto.blog

import com.google.gson.Gson

/**
 * Each field is swapped as a whole object rather than changed in place, so the volatile write is
 * enough to publish a consistent snapshot without locking.
 */
object AppConfig {
    @Volatile var blogUrl: String = "https://blog.example/"
    @Volatile var itemsBaseUrl: String = "https://blog.example/items/"
    @Volatile var faqUrl: String = "https://faq.example/"
    @Volatile var blogTitle: String = "博客"
    @Volatile var itemLabel: String = "物品"
    @Volatile var secondaryLabel: String = "答疑"

    @Volatile var enabled: Boolean = false
    /**
     * Stays null until loadHome receives a body with code 200 and a data object; a later failed
     * load does not clear it.
     */
    @Volatile var homePage: HomePageData? = null

    // Set as soon as a home page load starts, whether or not parsing succeeds
    @Volatile var homeLoaded: Boolean = false
    /**
     * Replaced only by a loadPrivacy call whose body has code 200 and data; otherwise it keeps its
     * prior value, which starts as null.
     */
    @Volatile var privacy: PrivacyData? = null

    @Volatile var about: AboutData? = null

    @Volatile var update: UpdateData? = null

    /**
     * Unlike the other snapshots, this one is replaced by any body Gson can parse, because
     * loadBlockList checks no status code.
     */
    @Volatile var blockList: BlockListData? = null

    @Volatile var qqAuthConfig: QQAuthConfig? = null

    @Volatile var shareConfig: ShareConfig? = null

    @Volatile var privacyLoaded: Boolean = false

    /**
     * These defaults are repeated as literal fallbacks in loadQQAuthConfig, so changing one
     * without the other makes a missing JSON key behave differently from a directly built
     * instance.
     */
    data class QQAuthConfig(
        val title: String = "提示",
        val message: String = "",
        val warning: String = "",
        val browserButton: String = "去浏览器",
        val scanButton: String = "继续扫码",
        val browserUrl: String = "https://blog.example/user-sign?tab=signin"
    )

    /**
     * code is a nullable Int here, so a body without a code key parses to null and fails the 200
     * check in loadQQAuthConfig.
     */
    data class QQAuthConfigResponse(val code: Int? = null, val data: QQAuthConfigJson? = null)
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

    data class ShareConfig(
        val title: String = "博客",
        val text: String = ""
    )

    data class ShareResponse(val code: Int = 0, val data: ShareJson? = null)
    data class ShareJson(val title: String? = null, val text: String? = null)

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

    data class CardJson(
        val id: String? = null,
        val title: String? = null,
        val subtitle: String? = null,
        val url: String? = null
    )

    data class NewsJson(
        val title: String? = null,
        val tag: String? = null,
        val tagColor: String? = null,
        val time: String? = null,
        val url: String? = null
    )

    /**
     * The shape the app reads: every string is non-null and the lists are empty rather than null,
     * so callers need no null checks once homePage itself is set.
     */
    data class HomePageData(
        val bannerTitle: String = "",
        val cards: List<CardItem> = emptyList(),
        val newsTitle: String = "",
        val news: List<NewsItem> = emptyList()
    )

    data class CardItem(val id: String, val title: String, val subtitle: String, val url: String)
    data class NewsItem(val title: String, val tag: String, val tagColor: String, val time: String, val url: String)

    data class PrivacyResponse(val code: Int = 0, val msg: String? = null, val data: PrivacyJson? = null)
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
        val title: String = "",
        val content: String = "",
        val agreementUrl: String = "",
        val agreementText: String = "",
        val privacyUrl: String = "",
        val privacyText: String = "",
        val exitButton: String = "",
        val agreeButton: String = ""
    )

    data class UpdateData(val enabled: Boolean = false, val versionName: String = "", val versionCode: Int = 0, val updateTime: String = "", val downloadUrl: String = "", val updateType: String = "", val content: String = "")

    data class AboutResponse(val code: Int = 0, val data: AboutJson? = null)
    data class AboutJson(
        val description: String? = null, val developer: String? = null, val website_name: String? = null,
        val website_url: String? = null, val website_text: String? = null, val feedback_email: String? = null,
        val feedback_subject: String? = null, val feedback_text: String? = null, val privacy_url: String? = null,
        val privacy_text: String? = null, val terms_url: String? = null, val terms_text: String? = null,
        val kefu_url: String? = null, val kefu_text: String? = null, val icp_text: String? = null,
        val icp_enabled: Boolean? = null, val icp_url: String? = null, val copyright: String? = null
    )
    data class AboutData(
        val description: String = "", val developer: String = "", val websiteName: String = "",
        val websiteUrl: String = "", val websiteText: String = "", val feedbackEmail: String = "",
        val feedbackSubject: String = "", val feedbackText: String = "", val privacyUrl: String = "",
        val privacyText: String = "", val termsUrl: String = "", val termsText: String = "",
        val kefuUrl: String = "", val kefuText: String = "", val icpText: String = "",
        val icpEnabled: Boolean = false, val icpUrl: String = "", val copyright: String = ""
    )

    /**
     * This class mirrors a settings export with nested sections and has no code or data wrapper,
     * so it is parsed directly at the top level.
     */
    data class BlockListResponse(val protocolVersion: String? = null, val generalSettings: GeneralSettingsJson? = null, val extensionSettings: ExtensionSettingsJson? = null, val filters: FiltersJson? = null)
    data class GeneralSettingsJson(val allowAcceptableAds: Boolean? = null, val showBlockedAdsCount: Boolean? = null, val autodetectFilters: Boolean? = null, val safebrowsingEnabled: Boolean? = null, val filtersUpdatePeriod: Int? = null, val appearanceTheme: String? = null)
    data class ExtensionSettingsJson(val useOptimizedFilters: Boolean? = null, val collectHitsCount: Boolean? = null, val allowAnonymizedUsageData: Boolean? = null, val showContextMenu: Boolean? = null, val showInfoAboutAdguard: Boolean? = null, val showAppUpdatedInfo: Boolean? = null, val hideRateAdguard: Boolean? = null, val userRulesEditorWrap: Boolean? = null)
    data class FiltersJson(val enabledFilters: List<Int>? = null, val enabledGroups: List<String>? = null, val customFilters: List<String>? = null, val userFilter: UserFilterJson? = null, val allowlist: AllowlistJson? = null)
    /**
     * rules and disabledRules arrive as single strings; loadBlockList breaks them into lists with
     * splitLines.
     */
    data class UserFilterJson(val enabled: Boolean? = null, val rules: String? = null, val disabledRules: String? = null)
    data class AllowlistJson(val enabled: Boolean? = null, val inverted: Boolean? = null, val domains: List<String>? = null, val invertedDomains: List<String>? = null)
    data class BlockListData(val protocolVersion: String = "", val generalSettings: GeneralSettings? = null, val extensionSettings: ExtensionSettings? = null, val filters: Filters? = null)
    /**
     * loadBlockList passes its own fallbacks instead of relying on these defaults. For
     * filtersUpdatePeriod (-1 there, 1 here), for two ExtensionSettings booleans and for
     * Allowlist.enabled those fallbacks differ, so a direct constructor call and a load with
     * missing keys give different values.
     */
    data class GeneralSettings(val allowAcceptableAds: Boolean = true, val showBlockedAdsCount: Boolean = true, val autodetectFilters: Boolean = true, val safebrowsingEnabled: Boolean = false, val filtersUpdatePeriod: Int = 1, val appearanceTheme: String = "system")
    data class ExtensionSettings(val useOptimizedFilters: Boolean = true, val collectHitsCount: Boolean = true, val allowAnonymizedUsageData: Boolean = false, val showContextMenu: Boolean = true, val showInfoAboutAdguard: Boolean = true, val showAppUpdatedInfo: Boolean = true, val hideRateAdguard: Boolean = false, val userRulesEditorWrap: Boolean = false)
    data class Filters(val enabledFilters: List<Int> = emptyList(), val enabledGroups: List<String> = emptyList(), val customFilters: List<String> = emptyList(), val userFilter: UserFilter? = null, val allowlist: Allowlist? = null)
    data class UserFilter(val enabled: Boolean = true, val rules: List<String> = emptyList(), val disabledRules: List<String> = emptyList())
    data class Allowlist(val enabled: Boolean = false, val inverted: Boolean = false, val domains: List<String> = emptyList(), val invertedDomains: List<String> = emptyList())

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
     * The flag is raised before parsing, so callers can tell that a load was tried even when
     * homePage stays null or stale.
     */
    fun loadHome(json: String) {
        homeLoaded = true
        try {
            val body = Gson().fromJson(json, HomeResponse::class.java)
            // A non-200 code or a missing data object leaves homePage unchanged; homeLoaded is
            // still true.
            if (body.code != 200 || body.data == null) return
            val j = body.data!!
            // Missing strings become "", except a news tagColor, which becomes "primary". For
            // example, a news entry with only a title gives tag "", tagColor "primary", time ""
            // and url "".
            homePage = HomePageData(
                bannerTitle = j.banner_title ?: "",
                cards = j.cards?.map { c -> CardItem(c.id ?: "", c.title ?: "", c.subtitle ?: "", c.url ?: "") } ?: emptyList(),
                newsTitle = j.news_title ?: "",
                news = j.news?.map { n -> NewsItem(n.title ?: "", n.tag ?: "", n.tagColor ?: "primary", n.time ?: "", n.url ?: "") } ?: emptyList()
            )
        } catch (_: Exception) {}
    }

    /**
     * Follows the same code-200 and data gate as loadHome, but sets no loaded flag.
     */
    fun loadPrivacy(json: String) {
        try {
            val body = Gson().fromJson(json, PrivacyResponse::class.java)
            if (body.code == 200 && body.data != null) {
                val j = body.data!!
                // Each fallback reads the matching default from a fresh PrivacyData(), so a
                // missing key always tracks the class's constructor default, which is currently ""
                // for every field.
                privacy = PrivacyData(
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
     * Same pattern as loadPrivacy: only a body with code 200 and data replaces about, and each
     * absent key takes the AboutData default.
     */
    fun loadAbout(json: String) {
        try {
            val body = Gson().fromJson(json, AboutResponse::class.java)
            if (body.code == 200 && body.data != null) {
                val j = body.data!!
                about = AboutData(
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
                // The fallbacks are literals that duplicate the QQAuthConfig defaults rather than
                // reading them from a default instance as loadPrivacy does.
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
    fun loadShare(json: String) {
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
