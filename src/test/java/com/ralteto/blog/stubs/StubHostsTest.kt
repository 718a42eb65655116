package com.ralteto.blog.stubs

import com.ralteto.blog.AppConfig
import com.ralteto.blog.ImageMemoryCache
import com.ralteto.blog.SplashActivity
import java.lang.reflect.Modifier
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The splash against the stub hosts of stubs/: its config loads fill AppConfig. (Launch recording
 * and the statistics against them: about/LaunchStatsTest.)
 */
@RunWith(RobolectricTestRunner::class)
class StubHostsTest {
    // AppConfig and the image cache outlive a test in Robolectric's sandbox: put back what the test found
    private val saved = AppConfig::class.java.declaredFields.filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }
        .onEach { it.isAccessible = true }.associateWith { it.get(null) }

    @Before
    fun server() {
        StubServer.start()
    }

    @After
    fun restore() {
        saved.forEach { (field, value) -> field.set(null, value) }
        ImageMemoryCache.cache.remove(SplashActivity.apiUrls[0])
    }

    @Test
    fun splashFillsAppConfigFromTheConfigHost() {
        // Start from what a fresh process holds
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
}
