/*
 * Holds process-wide mutable settings in a singleton, alongside plain data holders for update
 * details, user filter rules and a server version response. UserFilterJson keeps rules as nullable
 * strings, while UserFilter holds them as lists. VersionJson uses nullable snake_case fields,
 * while UpdateData gives every field a non-null default.
 */
package com.ralteto.blog

import com.google.gson.annotations.SerializedName

// Static settings and the nested data holders for app updates, user filters and version responses.
object AppConfig {

    @Volatile
    var itemsBaseUrl: String = "https://blog.example/items/"

    @Volatile
    var itemLabel: String = "物品"

    @Volatile
    var enabled: Boolean = false

    /**
     * Starts as null, so every reader must handle the unset case.
     */
    @Volatile
    var shareConfig: ShareConfig? = null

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

    //用户过滤器数据模型
    data class UserFilter(
        val enabled: Boolean = true,
        val rules: List<String> = emptyList(),
        val disabledRules: List<String> = emptyList()
    )

    //用户过滤器JSON配置
    data class UserFilterJson(
        @SerializedName("enabled")
        val enabled: Boolean? = null,
        @SerializedName("rules")
        val rules: String? = null,
        @SerializedName("disabled-rules")
        val disabledRules: String? = null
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

}
