/*
 * Holds process-wide settings as single mutable fields, plus data classes shaped like server
 * responses and share or privacy options. Every property has a default or is nullable, so an
 * instance can be built from partial input. The fields carry no locking, so only single writes are
 * atomic.
 */
package com.ralteto.blog

object AppConfig {
    /**
     * JvmField exposes a plain static field to Java callers, and Volatile makes a write from one
     * thread visible to readers on others.
     */
    @JvmField
    @Volatile
    var itemLabel: String = "物品"

    @JvmField
    @Volatile
    var secondaryLabel: String = "答疑"

    /**
     * Stays false until some caller assigns it.
     */
    @JvmField
    @Volatile
    var enabled: Boolean = false

    data class QQAuthConfigResponse(
        val code: Int? = null,
        val message: String? = null,
        val data: QQAuthConfigData? = null,
    )

    data class ShareJson(
        val title: String? = null,
        val text: String? = null,
    )

    data class ShareResponse(
        val code: Int = 0,
        val message: String = "",
        val data: ShareJson? = null,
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

    data class ShareConfig(
        val title: String = "分享到",
        val text: String = """🐣推荐一款超好用的迷你世界老版本资源分享综合性工具App！
由示例开发团队开发的安卓移动端APP，快来下载吧！

下载安装包：
https://downloads.example/app/"""
    )

    /**
     * Null until assigned, so every reader must handle the null case.
     */
    @JvmField
    @Volatile
    var shareConfig: ShareConfig? = null
}
