/*
 * Keeps mutable app-wide settings in one singleton beside plain data holders for launch
 * statistics, news items and privacy-dialog text, some of them paired as a nullable JSON-facing
 * class and a non-null class.
 */
package com.ralteto.blog

import com.google.gson.annotations.SerializedName

// App-wide settings and the data holders for launch statistics, news items and the privacy dialog.
object AppConfig {
    @Volatile var faqUrl: String = "https://faq.sample-site.example/"

    @Volatile var itemLabel: String = "物品"

    @Volatile var enabled: Boolean = false

    @Volatile var shareConfig: ShareConfig? = null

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

    data class NewsItem(
        val title: String = "",
        val tag: String = "",
        val tagColor: String = "primary",
        val time: String = "",
        val url: String = "",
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
}
