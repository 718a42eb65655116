/*
 * Robolectric tests that check the splash records one launch on the stats host. They also check
 * that the debug page's statistics dialog shows the host's daily counts, trend and rows, or a
 * failure state when the host is unreachable. StubServer answers for the hosts, and the test reads
 * counts back through its own OkHttp client, so expected values come from the server's live totals
 * rather than fixed numbers. openStats walks the UI path to the dialog. waitUntil alternates
 * wall-clock sleeps with looper idling because results arrive from network threads.
 */
package com.ralteto.blog.about

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.ralteto.blog.MainActivity
import com.ralteto.blog.R
import com.ralteto.blog.SplashActivity
import com.ralteto.blog.launcher.LaunchRecordTask
import com.ralteto.blog.stubs.StubServer
import com.ralteto.blog.ui.about.DebugFragment
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.time.Duration
import java.time.LocalDate
import okhttp3.OkHttpClient
import okhttp3.Request
import com.ralteto.blog.AppConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Launch recording and the debug page's launch statistics, against the stub hosts of stubs/. */
@RunWith(RobolectricTestRunner::class)
class LaunchStatsTest {
    private val app = RuntimeEnvironment.getApplication()
    // Made after StubServer.start(), which writes the trust store that TLS then reads
    private val http by lazy { OkHttpClient() }
    private val statsHost = "api.stats-service.example"

    @Before
    fun stubHosts() {
        StubServer.start()
        // commit stores the consent flag synchronously before any activity starts.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_agreed", true).commit()
    }

    @After
    fun resetConfig() {
        // The splash's config loads fill these from the stub hosts
        AppConfig.updateData = null
        AppConfig.aboutData = null
        AppConfig.privacyData = null
        AppConfig.shareConfig = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle() }
        // The final assert fails the test on the condition's state once 15 s have passed.
        assertTrue(done())
    }

    /** What the stats host has counted, read by the test itself. */
    private fun counts(): Map<String, Int> {
        val body = http.newCall(Request.Builder().url("https://$statsHost/app_api/fetch_stats.php").build()).execute().use { it.body!!.string() }
        @Suppress("UNCHECKED_CAST")
        val daily = Gson().fromJson(body, Map::class.java)["daily_launches"] as Map<String, Double>
        return daily.mapValues { it.value.toInt() }
    }

    /** A launch recorded for another day than today (the app only records today). */
    private fun recordOn(day: LocalDate) {
        val url = "https://api.example/app_api/record_launch.php?date=$day&timestamp=1&signature=${"0".repeat(32)}"
        // Each call adds one to that day's count; a reply other than 200 fails the test here.
        http.newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code) }
    }

    /** MainActivity, about tab, five taps on the app name, then the debug page's stats control. */
    private fun openStats(): Dialog {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.binding.bottomNavigation.selectedItemId = R.id.navigation_about
        idle()
        val about = main.fragmentCache[R.id.navigation_about]!!.requireView()
        repeat(5) { about.findViewById<View>(R.id.tv_app_name).performClick(); idle() }
        val debug = main.supportFragmentManager.fragments.filterIsInstance<DebugFragment>().single()
        debug.requireView().findViewById<View>(R.id.btn_launch_stats).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        return dialog
    }

    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()
    private fun synced(dialog: Dialog) = text(dialog, R.id.onlineCountText).startsWith("最后同步: ")

    @Test
    fun splashRecordsOneLaunchThatStatisticsCount() {
        val today = LocalDate.now().toString()
        // Counts on the stub host may already hold launches, so the test compares against the
        // count taken before the splash runs.
        val before = counts()[today] ?: 0
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Recording finishes off the main thread, so the test polls the server until today's count
        // rises.
        waitUntil { (counts()[today] ?: 0) > before }
        assertEquals(before + 1, counts()[today])
        val dialog = openStats()
        waitUntil { synced(dialog) }
        assertEquals("${before + 1}", text(dialog, R.id.todayIpText))
    }

    @Test
    fun statsDialogShowsDaysTrendRowsAndRefreshes() {
        val today = LocalDate.now()
        LaunchRecordTask(app).run()
        // Yesterday is then topped up to 2 × today + 1. With today 3 and yesterday 1, six more are
        // recorded, so yesterday is 7 against 3.
        val start = counts()
        // Yesterday about twice today: the trend goes down
        repeat(2 * start.getValue("$today") + 1 - (start["${today.minusDays(1)}"] ?: 0)) { recordOn(today.minusDays(1)) }
        // Eight days back is outside the seven-day sum, but it still counts toward the total and
        // adds a row.
        recordOn(today.minusDays(8))
        val c = counts()
        val dialog = openStats()
        // Until the fetch returns, the sync line still shows the loading text.
        assertEquals("加载中...", text(dialog, R.id.onlineCountText))
        waitUntil { synced(dialog) }
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.loadingIndicator).visibility)
        // Offsets 0 through 6: seven days, today included.
        val week = (0L..6L).sumOf { c["${today.minusDays(it)}"] ?: 0 }
        // Fields against contents: todayIpText shows today, todayVisitsText yesterday,
        // yesterdayIpText the seven-day sum and yesterdayVisitsText the sum of all days.
        assertEquals(listOf(c["$today"], c["${today.minusDays(1)}"], week, c.values.sum()).map { "$it" },
            listOf(R.id.todayIpText, R.id.todayVisitsText, R.id.yesterdayIpText, R.id.yesterdayVisitsText).map { text(dialog, it) })
        val trend = dialog.findViewById<TextView>(R.id.totalIpText)
        assertTrue(trend.text.startsWith("↓ "))
        assertEquals(app.getColor(R.color.trend_down), trend.currentTextColor)
        val rows = dialog.findViewById<LinearLayout>(R.id.onlineIpsContainer)
        assertEquals(c.size, rows.childCount)
        val first = rows.getChildAt(0)
        // The first row is the latest date; ISO dates sort as strings, so max() finds it.
        assertEquals(c.keys.max(), first.findViewById<TextView>(R.id.tvStatDate).text.toString())
        assertEquals("${c[c.keys.max()]}", first.findViewById<TextView>(R.id.tvStatCount).text.toString())
        assertEquals(app.getColor(R.color.trend_neutral), first.findViewById<TextView>(R.id.tvStatCount).currentTextColor)

        // Today overtakes yesterday; refresh shows it going up
        repeat(c.getValue("${today.minusDays(1)}") - c.getValue("$today") + 1) { LaunchRecordTask(app).run() }
        // The refresh comes after yesterday − today + 1 more launches for today; for example, 7
        // and 3 give 5, making today 8. btnCheckUpdate is the dialog's refresh, and the trend
        // flips to up once the new counts arrive.
        dialog.findViewById<View>(R.id.btnCheckUpdate).performClick()
        waitUntil { trend.text.startsWith("↑ ") }
        assertEquals(app.getColor(R.color.trend_up), trend.currentTextColor)
        dialog.findViewById<View>(R.id.btnClose).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun statsDialogShowsFailureWhenStatsHostIsUnreachable() {
        // Binds a free loopback port and closes it at once, leaving a port that nothing listens
        // on.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val default = ProxySelector.getDefault()
        // The stats host is out of reach: its traffic goes to a proxy port that nothing listens on
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> = if (uri.host == statsHost)
                listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", closedPort))) else default.select(uri)
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
        try {
            val dialog = openStats()
            waitUntil { text(dialog, R.id.onlineCountText) == "加载失败" }
            assertEquals(View.GONE, dialog.findViewById<View>(R.id.loadingIndicator).visibility)
        } finally {
            // The default ProxySelector is process-wide, so it is restored even when an assertion
            // fails.
            ProxySelector.setDefault(default)
        }
    }
}
