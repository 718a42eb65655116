package com.ralteto.blog

object AppConfig {
    @Volatile var itemLabel = "物品"
    @Volatile var secondaryLabel = "答疑"
    @Volatile var enabled = false

    // ========== 分享配置 ==========
    @Volatile var shareConfig: ShareConfig? = null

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
}
