/*
 * Builds the User-Agent and signs launch requests. LaunchInterceptor rewrites each outgoing URL to
 * add a Unix-seconds timestamp and an MD5 signature over the timestamp, a device id and a fixed
 * string. The device id is kept in the "app_prefs" preferences under "device_id". It is created
 * and saved on first use, so later launches reuse the same value.
 */
package com.ralteto.blog.launcher

import android.content.Context
import android.os.Build
import java.security.MessageDigest
import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response

object LaunchRecorder {

    fun buildUserAgent(context: Context): String {
        // Stays "1.0.0" only if the lookup throws. A null versionName from the package info is
        // printed as "null".
        var versionName: String? = "1.0.0"
        try {
            versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: Exception) {
        }
        return "ExampleApp/${versionName} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    }

    class LaunchInterceptor(val context: Context) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            val url = original.url.toString()

            val timestamp = System.currentTimeMillis() / 1000
            var deviceId: String
            try {
                val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                val stored = prefs.getString("device_id", null)
                if (!stored.isNullOrEmpty()) {
                    deviceId = stored
                } else {
                    deviceId = UUID.randomUUID().toString()
                    prefs.edit().putString("device_id", deviceId).apply()
                }
            } catch (_: Exception) {
                // When preferences cannot be read, a fresh id is used for this request only and is
                // never saved, so the next request gets another one.
                deviceId = UUID.randomUUID().toString()
            }
            // Signature: MD5 hex of timestamp + device id + shared secret
            val signatureSeed = "${timestamp}${deviceId}YOUR_LAUNCH_SECRET"

            val signature = run {
                // Plain lowercase hex, 32 characters for a 16-byte MD5 digest.
                val bytes = signatureSeed.toByteArray(Charsets.UTF_8)
                val digest = MessageDigest.getInstance("MD5")
                buildString {
                    for (b in digest.digest(bytes)) {
                        append(String.format("%02x", b))
                    }
                }
            }
            // A URL that already has a query, such as "...?verify=...&date=X", gets
            // "&timestamp=...&signature=..." appended; a URL without one starts its query with
            // '?'.
            val newUrl = if (url.contains("?")) {
                "${url}&timestamp=${timestamp}&signature=${signature}"
            } else {
                "${url}?timestamp=${timestamp}&signature=${signature}"
            }

            val newRequest = original.newBuilder().url(newUrl).build()
            return chain.proceed(newRequest)
        }
    }
}
