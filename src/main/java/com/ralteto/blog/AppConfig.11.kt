package com.ralteto.blog

import com.google.gson.annotations.SerializedName

class AppConfig {
    /**
     * Process-wide mutable settings shared by all callers; each keeps its built-in default until
     * something assigns it.
     */
    companion object {
        /**
         * JvmField exposes each setting to Java as a plain static field. Volatile makes a write on
         * one thread visible to readers on other threads, but a read followed by a write is not
         * atomic.
         */
        @JvmField
        @Volatile
        var itemsBaseUrl: String = "https://site.example/items/"

        @JvmField
        @Volatile
        var itemLabel: String = "物品"

        @JvmField
        @Volatile
        var closeOpenPage: Boolean = false

        /**
         * Stays null until assigned, so every reader must handle the null case.
         */
        @JvmField
        @Volatile
        var shareConfig: ShareConfig? = null
    }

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

    // 标签页信息
    data class TabInfo(
        val title: String = "",
        val url: String = "",
        val enabled: Boolean = true,
    )
}
