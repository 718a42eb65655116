/*
 * Runs the home tab inside a real MainActivity under Robolectric and checks what it shows as
 * AppConfig's home data arrives. The setup clears the shared home fields, puts a bitmap in the
 * image cache under the splash screen's first URL, and stores privacy consent so that no dialog
 * covers the tab. It then starts the activity and confirms the loading state. Each test then
 * either loads home cards or sets the failure flag, and advances the main looper so the tab's
 * polling picks up the change. Links are checked through the overlay web view that a tap opens.
 */
package com.ralteto.blog.home

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralteto.blog.AppConfig
import com.ralteto.blog.ImageMemoryCache
import com.ralteto.blog.MainActivity
import com.ralteto.blog.R
import com.ralteto.blog.SplashActivity
import com.ralteto.blog.ui.home.HomeFragment
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home tab (first tab of MainActivity): banner, cards and news from AppConfig.homePageData. */
@RunWith(RobolectricTestRunner::class)
class HomeTabTest {
    private lateinit var activity: MainActivity
    private lateinit var home: HomeFragment

    @Before
    fun notLoadedYet() {
        // AppConfig is process-wide, so values left by an earlier test would make the tab skip its
        // loading state.
        AppConfig.homePageData = null
        AppConfig.homeDataLoaded = false
        AppConfig.homeCardsFailed = false
        // The splash's prefetched banner, under the splash's own key: the tab makes no request
        ImageMemoryCache.put(SplashActivity.apiUrls[0], Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888))
        // Without stored consent, MainActivity would show its privacy dialog over the tab.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("privacy_policy_agreed", true).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the tasks the activity posted while starting, including the tab's first render.
        idle(0)
        // The cache is keyed by bottom-menu item id.
        home = activity.fragmentCache[R.id.navigation_home] as HomeFragment
        assertEquals("内容加载中...", home.tvApiStatus.text.toString())
        assertEquals(View.GONE, home.llCards.visibility)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Formats a local time the given milliseconds before now, in the pattern that a news item's
     * time field is read in, to test relative times.
     */
    private fun ago(ms: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() - ms))
    private fun news(i: Int, id: Int) = home.llNewsContainer.getChildAt(i).findViewById<TextView>(id)
    private fun color(id: Int) = ContextCompat.getColor(activity, id)
    /**
     * Returns the url the overlay web view was opened with, or null if none opened. It pops the
     * overlay so the next click starts from the bare tab.
     */
    private fun opened(): String? {
        idle(0)
        val overlay = activity.supportFragmentManager.findFragmentByTag("ExternalWebView") ?: return null
        activity.supportFragmentManager.popBackStackImmediate()
        return overlay.requireArguments().getString("arg_url")
    }

    @Test
    fun showsBannerCardsAndNewsOnceLoadedAndOpensTheirLinks() {
        assertTrue(home.bannerLoaded)
        assertEquals(View.GONE, home.tvBannerStatus.visibility)

        // The splash's load lands while the tab polls; the hidden cards come back
        AppConfig.loadHomeCards("""{"code":200,"data":{"banner_title":"欢迎","news_title":"最新动态",
            "cards":[{"title":"新手指南","subtitle":"三分钟","url":"https://blog.example/guide/"},
                     {"title":"物品图鉴","subtitle":"配方","url":"https://blog.example/items/catalog/"}],
            "news":[{"title":"公告一","tag":"公告","tagColor":"Red","time":"${ago(30_000)}","url":"https://blog.example/a/"},
                    {"title":"资源二","tag":"资源","tagColor":"teal","time":"${ago(90 * 60_000)}","url":"https://blog.example/b/"},
                    {"title":"教程三","tag":"教程","tagColor":"gold","time":"${ago(3 * 86_400_000L + 60_000)}","url":"https://faq.example/c/"}]}}""")
        // Advances the looper so the tab's polling sees the new data and renders it.
        idle(1500)
        val root = home.requireView()
        assertEquals(View.GONE, home.tvApiStatus.visibility)
        assertEquals(View.VISIBLE, home.llCards.visibility)
        assertEquals("欢迎", home.tvHomeTitle.text.toString())
        assertEquals("物品图鉴", root.findViewById<TextView>(R.id.tvCard2Title).text.toString())
        assertEquals("最新动态", home.tvNewsTitle.text.toString())
        assertEquals(3, home.llNewsContainer.childCount)
        // Thirty seconds ago reads as "刚刚", ninety minutes as "1小时前" (whole hours only), and three
        // days plus a minute as "3天前".
        assertEquals(listOf("刚刚", "1小时前", "3天前"), (0..2).map { news(it, R.id.tvItemTime).text.toString() })
        // "Red" matches tag_red despite its capital letter, while the unknown "gold" falls back to
        // the primary color.
        assertEquals(listOf(color(R.color.tag_red), color(R.color.tag_teal), color(R.color.primary)),
            (0..2).map { news(it, R.id.tvItemTag).currentTextColor })

        root.findViewById<View>(R.id.llCard2).performClick()
        assertEquals("https://blog.example/items/catalog/", opened())
        home.llNewsContainer.getChildAt(2).performClick()
        // A link on another host still opens in the same overlay.
        assertEquals("https://faq.example/c/", opened())
    }

    @Test
    fun failedLoadEndsInTheErrorText() {
        // What SplashActivity records when home_cards.json cannot be had
        AppConfig.homeCardsFailed = true
        idle(1500)
        // After polling, the loading text gives way to the error text, and neither cards nor news
        // are shown.
        assertEquals("api内容返回异常，加载失败", home.tvApiStatus.text.toString())
        assertEquals(View.GONE, home.llCards.visibility)
        assertEquals(0, home.llNewsContainer.childCount)
    }
}
