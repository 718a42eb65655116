package com.ralteto.blog.stubs

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.ralteto.blog.AppConfig
import com.ralteto.blog.ImageMemoryCache
import com.ralteto.blog.SplashActivity
import com.ralteto.blog.StatsLoadRunnable
import com.ralteto.blog.launcher.LaunchRecordTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app against the stub hosts of stubs/: the splash's config loads, and a launch that the statistics count. */
@RunWith(RobolectricTestRunner::class)
class StubHostsTest {
    @Before
    fun server() {
        StubServer.start()
    }

    @Test
    fun splashFillsAppConfigFromTheConfigHost() {
        // AppConfig outlives a test in Robolectric's sandbox: start from what a fresh process holds
        AppConfig.homePageData = null; AppConfig.homeDataLoaded = false; AppConfig.homeCardsFailed = false
        AppConfig.privacyData = null; AppConfig.updateData = null; AppConfig.aboutData = null; AppConfig.blockList = null
        AppConfig.qqAuthConfig = null; AppConfig.shareConfig = null; AppConfig.useRemoteUrls = false
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline && !(AppConfig.homeDataLoaded && AppConfig.useRemoteUrls &&
                AppConfig.privacyData != null && AppConfig.updateData != null && AppConfig.aboutData != null &&
                AppConfig.blockList != null && AppConfig.qqAuthConfig != null && AppConfig.shareConfig != null &&
                ImageMemoryCache.get(SplashActivity.apiUrls[0]) != null)) Thread.sleep(50)

        val home = AppConfig.homePageData!!
        assertEquals(listOf("新手指南", "物品图鉴", "常见问题"), home.cards.map { it.title })
        assertEquals(listOf("blue", "green", "orange"), home.news.map { it.tagColor })
        assertEquals("最新动态", home.newsTitle)
        assertTrue(!AppConfig.homeCardsFailed)
        assertEquals("https://blog.example/posts/" to "文章", AppConfig.blogUrl to AppConfig.blogTabTitle)
        assertEquals("https://faq.example/help/" to "帮助", AppConfig.faqUrl to AppConfig.faqTabTitle)
        assertEquals("https://blog.example/items/catalog/" to "图鉴", AppConfig.itemsBaseUrl to AppConfig.itemsTabTitle)
        assertEquals("《Ralteto 隐私政策》", AppConfig.privacyData!!.privacyText)
        assertEquals(1210 to "1.2.1", AppConfig.updateData!!.versionCode to AppConfig.updateData!!.versionName)
        assertEquals("© 2025 Ralteto 工作室", AppConfig.aboutData!!.copyright)
        // The user rules arrive as one string: split into lines, the disabled one listed apart
        val userFilter = AppConfig.blockList!!.filters.userFilter
        assertEquals(3, userFilter.rules.size)
        assertEquals(listOf("faq.example##.floating-ad"), userFilter.disabledRules)
        assertEquals("QQ 登录提示", AppConfig.qqAuthConfig!!.title)
        assertEquals("分享 Ralteto 博客", AppConfig.shareConfig!!.title)
        // The banner image host: a decoded bitmap under the splash's key
        assertEquals(720, ImageMemoryCache.get(SplashActivity.apiUrls[0])!!.width)
    }

    @Test
    fun aRecordedLaunchIsCountedInTheStatistics() {
        val app = RuntimeEnvironment.getApplication()
        val before = todaysLaunches()
        LaunchRecordTask(app).run()
        assertEquals(before + 1, todaysLaunches())
    }

    /** Today's count as the statistics dialog's runnable shows it; 0 while nothing is recorded. */
    private fun todaysLaunches(): Int {
        val app = RuntimeEnvironment.getApplication()
        val dialog = Dialog(Robolectric.buildActivity(Activity::class.java).setup().get()).apply { show() }
        val views = List(6) { TextView(app) }
        val (status, today, yesterday, week, total, trend) = views
        StatsLoadRunnable(Handler(Looper.getMainLooper()), dialog, null, status, today, yesterday, week, total, trend, app, null).run()
        shadowOf(Looper.getMainLooper()).idle()
        dialog.dismiss()
        if (status.text == "暂无数据") return 0
        assertTrue(status.text.toString(), status.text.startsWith("最后同步"))
        assertNotNull(today.text.toString().toIntOrNull())
        return today.text.toString().toInt()
    }

    private operator fun <T> List<T>.component6() = this[5]
}
