/*
 * Holds process-wide settings as mutable fields on a singleton, plus data classes for a home-page
 * response and general settings. The @Volatile fields make a write on one thread visible to reads
 * on others. The JSON classes keep raw nullable fields, while HomePageData and GeneralSettings
 * carry non-null defaults.
 */
package com.ralteto.blog

import com.google.gson.annotations.SerializedName

object AppConfig {
    /** 物品详情页基础地址，末尾带斜杠 */
    @JvmField
    @Volatile
    var itemsBaseUrl: String = "https://blog.studio.example/items/"
    /** FAQ 帮助页地址 */
    @JvmField
    @Volatile
    var faqUrl: String = "https://faq.studio.example/"

    @JvmField
    @Volatile
    var itemLabel: String = "物品"
    @JvmField
    @Volatile
    var secondaryLabel: String = "答疑"

    @JvmField
    @Volatile
    var enabled: Boolean = false
    /**
     * Stays null until some caller assigns a ShareConfig, so readers must handle null.
     */
    @JvmField
    @Volatile
    var shareConfig: ShareConfig? = null

    data class HomeResponse(
        val code: Int = 0,
        val message: String = "",
        val data: HomeData? = null
    )

    data class HomeData(
        val banner_title: String? = null,
        val cards: List<CardJson>? = null,
        val news_title: String? = null,
        val news: List<NewsJson>? = null
    )

    data class HomePageData(
        val bannerTitle: String = "",
        val cards: List<CardItem> = emptyList(),
        val newsTitle: String = "",
        val news: List<NewsItem> = emptyList()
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
}
