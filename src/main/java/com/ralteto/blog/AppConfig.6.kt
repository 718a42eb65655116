/*
 * Holds process-wide settings in static volatile fields and declares Gson-mapped shapes for
 * extension settings and filter JSON, alongside a non-null filter model whose fields default to
 * empty values.
 */
package com.ralteto.blog

import com.google.gson.annotations.SerializedName

class AppConfig {
    companion object {
        @JvmField
        @Volatile
        var itemsBaseUrl: String = "https://blog.example/items/"

        @JvmField
        @Volatile
        var enabled: Boolean = false

        @JvmField
        @Volatile
        var shareConfig: ShareConfig? = null
    }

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
}
