/*
 * Holds process-wide item settings as mutable fields and declares Gson-mapped data classes for
 * block-list JSON. Each setting is a volatile field, so a write on one thread is seen by readers
 * on others, but nothing keeps updates to several fields consistent with each other. The JSON
 * classes default every property to null, so keys missing from a payload leave nulls instead of
 * failing.
 */
package com.ralteto.blog

import com.google.gson.annotations.SerializedName

object AppConfig {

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

    // ==================== 卡片条目 ====================

    data class CardItem(
        val id: String = "",
        val title: String = "",
        val subtitle: String = "",
        val url: String = ""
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
     * Enabled and inverted stay null when their keys are absent, so callers must choose their own
     * default instead of assuming false.
     */
    data class AllowlistJson(
        @SerializedName("enabled") val enabled: Boolean? = null,
        @SerializedName("inverted") val inverted: Boolean? = null,
        @SerializedName("domains") val domains: List<String>? = null,
        @SerializedName("inverted-domains") val invertedDomains: List<String>? = null
    )

}
