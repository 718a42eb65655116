/*
 * Shows this process's log in a selectable, scrolling text view built in code. The view first
 * shows a loading text, a background thread dumps logcat for this process id, and runOnUiThread
 * puts the result in; a blank dump or any exception becomes a message instead.
 */
package com.ralteto.blog

import android.os.Bundle
import android.os.Process
import android.widget.ScrollView
import android.widget.TextView

/**
 * 日志页面：显示本应用进程的 logcat 输出（调试页"查看日志"进入）。
 */
class LogActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tvLog = TextView(this)
        tvLog.setPadding(24, 24, 24, 24)
        tvLog.textSize = 12f
        tvLog.setTextIsSelectable(true)
        tvLog.text = "加载中..."
        val scrollView = ScrollView(this)
        scrollView.addView(tvLog)
        setContentView(scrollView)

        // logcat 读取会阻塞，放到后台线程
        Thread {
            val log = try {
                // The -d flag dumps the current buffer and exits, so readText returns instead of
                // following the log.
                val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "--pid=${Process.myPid()}"))
                process.inputStream.bufferedReader().use { it.readText() }.ifBlank { "暂无日志" }
            } catch (e: Exception) {
                "日志读取失败：${e.message}"
            }
            runOnUiThread { tvLog.text = log }
        }.start()
    }
}
