/*
 * Robolectric tests that drive the about tab through real clicks and check the intents, dialogs,
 * toasts, preferences and fragments that each control produces. AppConfig is static state shared
 * across tests, so values a test sets before the tab is shown are what the page reads, and the
 * @After hook puts them back to null and offline mode. launch() marks the privacy policy as agreed
 * and idles the main looper so posted work settles; click() idles after every click too.
 */
package com.ralteto.blog.about

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.ralteto.blog.AppConfig
import com.ralteto.blog.ExternalWebViewFragment
import com.ralteto.blog.LogActivity
import com.ralteto.blog.MainActivity
import com.ralteto.blog.R
import com.ralteto.blog.downloader.DownloadEngine
import com.ralteto.blog.downloader.DownloadManager
import com.ralteto.blog.downloader.DownloadStatus
import com.ralteto.blog.downloader.DownloadTask
import com.ralteto.blog.ui.about.DebugFragment
import com.ralteto.blog.ui.items.ItemsFragment
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The about tab's jobs, each from MainActivity's start with the about tab selected. */
@RunWith(RobolectricTestRunner::class)
class AboutPageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    private lateinit var main: MainActivity
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun resetConfig() {
        AppConfig.aboutData = null
        AppConfig.updateData = null
        AppConfig.shareConfig = null
        AppConfig.offlineMode = true
    }

    /**
     * idleFor runs main-looper tasks due within ms of simulated time, so a delayed post fires only
     * when the wait covers its delay; ms = 0 runs just what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun launch(): MainActivity {
        prefs.edit().putBoolean("privacy_policy_agreed", true).commit()
        // setup() runs create, start, postCreate, resume and visible in order, so the activity is
        // fully shown before any tab is selected.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        idle()
        return main
    }
    private fun select(tab: Int) { main.binding.bottomNavigation.selectedItemId = tab; idle() }
    /**
     * Reads the about fragment from MainActivity's fragmentCache after selecting the tab; the !!
     * fails the test when no entry was stored for it.
     */
    private fun about(): View { select(R.id.navigation_about); return main.fragmentCache[R.id.navigation_about]!!.requireView() }
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()
    private fun click(root: View, id: Int) { root.findViewById<View>(id).performClick(); idle() }
    /**
     * nextStartedActivity removes and returns the oldest intent not yet read, so each call sees
     * the next start in order and gets null when none is left.
     */
    private fun started(): Intent = shadowOf(main).nextStartedActivity
    private fun dialogRoot(): View = ShadowDialog.getLatestDialog().window!!.decorView
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun aboutPageShowsConfigTextsAndOpensLinks() {
        AppConfig.aboutData = AppConfig.AboutData(description = "说明", developer = "开发者：甲", copyright = "© 甲",
            websiteUrl = "https://site.example/", kefuUrl = "https://kefu.example/", icpText = "备案1号", icpEnabled = true,
            icpUrl = "https://icp.example/", privacyUrl = "https://p.example/", termsUrl = "https://t.example/",
            feedbackEmail = "fb@site.example")
        launch()
        val v = about()
        assertEquals("Ralteto Blog v1.2.0", text(v, R.id.tv_app_name))
        assertEquals(listOf("说明", "开发者：甲", "© 甲", "备案1号"),
            listOf(R.id.tv_app_description, R.id.tv_developer_name, R.id.tv_copyright, R.id.tv_icp).map { text(v, it) })
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.tv_icp).visibility)
        // Each link control, the ICP label included, must start an ACTION_VIEW intent carrying the
        // configured URL unchanged.
        for ((id, url) in listOf(R.id.btn_website to "https://site.example/", R.id.btn_contact_tech_book to "https://kefu.example/",
                R.id.tv_icp to "https://icp.example/")) {
            click(v, id)
            val intent = started()
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        // Feedback goes out as a bare mailto: intent with the recipient in EXTRA_EMAIL rather than
        // in the URI.
        click(v, R.id.btn_feedback)
        val mail = started()
        assertEquals("mailto:", mail.dataString)
        assertEquals("fb@site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        for ((id, url) in listOf(R.id.btn_privacy_policy to "https://p.example/", R.id.btn_terms to "https://t.example/")) {
            click(v, id)
            // Privacy and terms open inside the app as a fragment tagged ExternalWebView, with the
            // URL in its arguments. Popping the back stack removes it before the next button is
            // checked.
            val page = main.supportFragmentManager.findFragmentByTag("ExternalWebView") as ExternalWebViewFragment
            assertEquals(url, page.requireArguments().getString("arg_url"))
            main.supportFragmentManager.popBackStackImmediate()
        }
    }

    @Test
    fun defaultsAndIcpRule() {
        launch()
        val v = about()
        // With aboutData null, the page falls back to AboutData's default values.
        assertEquals(AppConfig.AboutData().description, text(v, R.id.tv_app_description))
        assertEquals(View.GONE, v.findViewById<View>(R.id.tv_icp).visibility)
        // Enabled but blank stays hidden too
        AppConfig.aboutData = AppConfig.AboutData(icpEnabled = true, icpText = " ")
        // Calling launch() again builds a new activity, so the page reads the changed aboutData.
        launch()
        assertEquals(View.GONE, about().findViewById<View>(R.id.tv_icp).visibility)
    }

    @Test
    fun shareAndCheckForUpdate() {
        launch()
        AppConfig.shareConfig = AppConfig.ShareConfig(title = "分享标题", text = "分享内容")
        AppConfig.updateData = AppConfig.UpdateData(versionCode = 1300, versionName = "1.3.0", downloadUrl = "https://dl.example/a.apk")
        val v = about()
        click(v, R.id.card_license)
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("分享标题", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals("分享内容", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // Clearing shareConfig after the view exists and clicking again shows that the share data
        // is read at each click, with ShareConfig's defaults when it is null.
        AppConfig.shareConfig = null
        click(v, R.id.card_license)
        assertEquals(AppConfig.ShareConfig().title, started().getCharSequenceExtra(Intent.EXTRA_TITLE))

        // Version 1300 / 1.3.0 passes MainActivity's update rules here, so the status line shows
        // v1.3.0 and the card opens the offer dialog rather than a toast.
        assertEquals("v1.3.0", text(v, R.id.tv_update_status))
        click(v, R.id.card_check_update)
        val offer = ShadowDialog.getLatestDialog()
        assertTrue(offer.isShowing)
        assertEquals("v1.3.0", text(offer.window!!.decorView, R.id.updateVersion))
        offer.dismiss()
    }

    @Test
    fun checkForUpdateFollowsMainActivityRules() {
        launch()
        val v = about()
        val url = "https://dl.example/a.apk"
        // Not newer code, same name, no link, no data: up to date
        for (data in listOf(AppConfig.UpdateData(1200, "1.3.0", downloadUrl = url), AppConfig.UpdateData(1300, "1.2.0", downloadUrl = url),
                AppConfig.UpdateData(1300, "1.3.0"), null)) {
            AppConfig.updateData = data
            // The data's toString is the assertion message, so a failure names the entry that
            // broke; resetting ShadowToast first means each pass reads only its own toast.
            ShadowToast.reset()
            click(v, R.id.card_check_update)
            assertEquals("$data", "当前已是最新版本", toast())
        }
        // An unset code with a link still offers it
        AppConfig.updateData = AppConfig.UpdateData(0, "", downloadUrl = url)
        ShadowToast.reset()
        click(v, R.id.card_check_update)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // No toast at all: the dialog is the only response.
        assertEquals(null, toast())
    }

    @Test
    fun clearCacheConfirmsThenShowsRecomputedSize() {
        // A file of 3 × 1024 × 1024 bytes under the WebView cache directory gives the page a known
        // size, shown as 3.0 MB.
        val webCache = File(app.dataDir, "app_webview/Cache/blob")
        webCache.parentFile!!.mkdirs()
        webCache.writeBytes(ByteArray(3 * 1024 * 1024))
        launch()
        val v = about()
        assertEquals("3.0 MB", text(v, R.id.tv_cache_size))
        click(v, R.id.card_clear_cache)
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals("清理缓存", text(confirm.window!!.decorView, R.id.tv_title))
        click(confirm.window!!.decorView, R.id.btn_confirm)
        assertFalse(confirm.isShowing)
        // Right after confirming, the size shows the computing placeholder. The recomputed size
        // comes from delayed work that only idle(500) lets run.
        assertEquals("计算中…", text(v, R.id.tv_cache_size))
        // Robolectric's WebView keeps no disk cache, so the test empties it as clearCache(true) would
        webCache.delete()
        idle(500)
        assertFalse(text(v, R.id.tv_cache_size).endsWith("MB"))
        assertEquals("缓存已清理", toast())

        // Leaving the app before the delayed refresh runs drops the refresh
        click(v, R.id.card_clear_cache)
        click(dialogRoot(), R.id.btn_confirm)
        // The activity is destroyed while the refresh is still pending, and idle(500) then runs
        // the looper past its delay; the test passes only if nothing throws.
        controller.pause().stop().destroy()
        idle(500)
    }

    @Test
    fun cleanDownloadFolderEmptiesItAndClearsFinishedTasks() {
        launch()
        val v = about()
        // A fresh DownloadEngine on the app context gives the directory the page cleans, as the
        // empty listing after confirming shows.
        val dir = DownloadEngine(app).getDownloadDir()
        click(v, R.id.card_download_dir)
        assertEquals("目录中无文件，无需清理", text(dialogRoot(), R.id.tv_message))
        // With nothing to clean, the dialog is only informational: the confirm button is hidden.
        assertEquals(View.GONE, dialogRoot().findViewById<View>(R.id.btn_confirm).visibility)
        ShadowDialog.getLatestDialog().dismiss()

        File(dir, "a.apk").writeBytes(ByteArray(2048))
        val manager = DownloadManager.getInstance(app)
        // Two tasks go straight into the manager's map, one COMPLETED whose file exists and one
        // PAUSED; cleaning must drop only the finished one.
        val done = DownloadTask(url = "https://dl.example/a.apk", fileName = "a.apk", filePath = File(dir, "a.apk").path, status = DownloadStatus.COMPLETED)
        val paused = DownloadTask(url = "https://dl.example/b.apk", fileName = "b.apk", filePath = File(dir, "b.apk").path, status = DownloadStatus.PAUSED)
        manager.tasks[done.id] = done
        manager.tasks[paused.id] = paused
        click(v, R.id.card_download_dir)
        val message = text(dialogRoot(), R.id.tv_message)
        // The message gives the directory path and the 2048 bytes of a.apk, shown as 2 KB.
        assertTrue(message, message.startsWith("目录：/Android/data/com.ralteto.blog/files/Download/CedarHollowApps/\n占用：2 KB"))
        click(dialogRoot(), R.id.btn_confirm)
        assertTrue(dir.isDirectory)
        // The directory itself stays; only its contents go.
        assertEquals(0, dir.listFiles()!!.size)
        assertFalse(manager.tasks.containsKey(done.id))
        assertTrue(manager.tasks.containsKey(paused.id))
        assertEquals("下载目录已清理", toast())
        // The manager singleton outlives the test, so the PAUSED task is removed by hand.
        manager.tasks.remove(paused.id)
    }

    @Test
    fun doubleTapRefreshSwitchGovernsTabReselect() {
        launch()
        select(R.id.navigation_items)
        val items = main.fragmentCache[R.id.navigation_items] as ItemsFragment
        // Reselecting the items tab refreshes it, which shows as a new offlineFragment instance.
        // Once the toggle turns double-tap refresh off, reselecting keeps the same instance.
        var shown = items.offlineFragment
        select(R.id.navigation_items)
        assertNotSame(shown, items.offlineFragment)
        // One click must store false; reading with a default of true means a missing key fails the
        // check.
        click(about(), R.id.toggle_double_tap_refresh)
        assertFalse(prefs.getBoolean("double_tap_refresh", true))
        select(R.id.navigation_items)
        shown = items.offlineFragment
        select(R.id.navigation_items)
        assertSame(shown, items.offlineFragment)
    }

    @Test
    fun appFontSwitchOffersRestartIntoSystemFont() {
        launch()
        click(about(), R.id.toggle_app_font)
        assertFalse(prefs.getBoolean("app_font_enabled", true))
        val dialog = ShadowDialog.getLatestDialog()
        val root = dialog.window!!.decorView
        assertEquals("已关闭字体，重启后生效", text(root, R.id.tvDialogStatus))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.tvDialogTip).visibility)
        // btnDownload is the dialog's action button here. It restarts into SplashActivity with
        // CLEAR_TASK and finishes MainActivity.
        click(root, R.id.btnDownload)
        assertFalse(dialog.isShowing)
        val restart = started()
        assertEquals("com.ralteto.blog.SplashActivity", restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(main.isFinishing)
        // A new MainActivity built with the preference off gets a theme whose fontFamily is
        // sans-serif.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // obtainStyledAttributes returns a TypedArray, which is recycled after reading.
        val font = again.theme.obtainStyledAttributes(intArrayOf(android.R.attr.fontFamily))
        assertEquals("sans-serif", font.getString(0))
        font.recycle()
    }

    @Test
    fun offlineSwitchChangesModeAndItemsTab() {
        launch()
        select(R.id.navigation_items)
        val items = main.fragmentCache[R.id.navigation_items] as ItemsFragment
        assertNotNull(items.offlineFragment)
        click(about(), R.id.toggle_offline_mode)
        idle()
        // The switch updates both the in-memory AppConfig flag and the stored preference, and the
        // items tab swaps its offline fragment for the web one.
        assertFalse(AppConfig.offlineMode)
        assertFalse(prefs.getBoolean("offline_mode", true))
        assertEquals(null, items.offlineFragment)
        assertNotNull(items.webFragment)
        assertEquals("已切换为在线模式", toast())
    }

    @Test
    fun fiveTapsOpenDebugPageAndItsLog() {
        launch()
        val v = about()
        // Four taps on the name leave no DebugFragment; only the fifth opens it.
        repeat(4) { click(v, R.id.tv_app_name) }
        assertTrue(main.supportFragmentManager.fragments.none { it is DebugFragment })
        click(v, R.id.tv_app_name)
        val debug = main.supportFragmentManager.fragments.filterIsInstance<DebugFragment>().single()
        // While the debug page shows, the bottom navigation is hidden; going back restores it.
        assertEquals(View.GONE, main.binding.bottomNavigation.visibility)
        val report = text(debug.requireView(), R.id.tv_debug_info)
        for (section in listOf("应用信息", "WebView 内核", "设备信息", "系统信息", "网络信息", "屏幕信息", "存储信息", "运行时")) {
            // Each section header is a ▎ mark, a space and the title, followed by a newline.
            assertTrue(section, report.contains("▎ $section\n"))
        }
        click(debug.requireView(), R.id.btn_view_log)
        val intent = started()
        assertEquals(LogActivity::class.java.name, intent.component!!.className)
        val log = Robolectric.buildActivity(LogActivity::class.java, intent).setup().get()
        val shown = (log.window.decorView.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0)
        val tv = (shown as android.view.ViewGroup).getChildAt(0) as TextView
        val deadline = System.currentTimeMillis() + 10_000
        // LogActivity reads logcat on its own thread and posts to the main looper. The loop
        // therefore sleeps in wall time and idles the looper until the placeholder changes or 10 s
        // pass.
        while (tv.text.toString() == "加载中..." && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle() }
        assertNotEquals("加载中...", tv.text.toString())

        click(debug.requireView(), R.id.btn_back)
        assertTrue(main.supportFragmentManager.fragments.none { it is DebugFragment })
        assertEquals(View.VISIBLE, main.binding.bottomNavigation.visibility)
    }
}
