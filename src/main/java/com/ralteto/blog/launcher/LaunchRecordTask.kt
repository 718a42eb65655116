/*
 * Sends one GET request that records an app launch for today's date. LaunchRecorder supplies the
 * User-Agent and an interceptor that signs the URL. execute() blocks, so run() must be called off
 * the main thread, where Android forbids network calls.
 */
package com.ralteto.blog.launcher

import android.content.Context
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class LaunchRecordTask(val context: Context) : Runnable {

    override fun run() {
        try {
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(LaunchRecorder.LaunchInterceptor(context))
                .build()

            val today = LocalDate.now().toString()
            // LocalDate.toString() gives the ISO yyyy-MM-dd form. The interceptor later appends
            // timestamp and signature to this query with '&'.
            val url = "https://api.example/app_api/record_launch.php?verify=YOUR_LAUNCH_SECRET&date=${today}"

            val request = Request.Builder()
                .url(url)
                .header("User-Agent", LaunchRecorder.buildUserAgent(context))
                .get()
                .build()

            val response = okHttpClient.newCall(request).execute()
            // The body is read only so that use() can close the response. Any failure, including a
            // 10-second timeout, ends in the empty catch.
            response.use { it.body?.string() }
        } catch (_: Exception) {
        }
    }
}
