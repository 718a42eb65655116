/*
 * Drives MainActivity's blog, FAQ and online items tabs by calling their WebViewClient and
 * WebChromeClient methods directly, as the WebView would. It then checks the fragment's views, the
 * loaded URLs, the dialogs and the started intents. The top-level helpers request, idle and
 * launchMain are also used by OverlayBrowserTest in the same package. Before each test,
 * AppConfig's remote URL switch is turned off and its block list cleared. Each test then launches
 * MainActivity with the privacy agreement stored and selects a tab through the bottom bar. select
 * reads the fragment from MainActivity.fragmentCache, so the tab must have been shown before the
 * lookup.
 */
package com.ralteto.blog.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralteto.blog.AppConfig
import com.ralteto.blog.MainActivity
import com.ralteto.blog.R
import com.ralteto.blog.WebViewFragment
import com.ralteto.blog.ui.items.ItemsFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** A main-frame (or sub-resource) request as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    // Every answer is fixed (a GET with a gesture, no redirect and no headers); only the address
    // and the main-frame flag vary, which the error tests rely on.
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * With the default of 0, only tasks already due are run and the clock does not move.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun launchMain(): MainActivity {
    // The agreement is committed synchronously before setup so MainActivity finds it; the trailing
    // idle runs the tasks posted during setup.
    RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
        .putBoolean("privacy_policy_agreed", true).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

/**
 * The blog, FAQ and online items tabs of MainActivity, driven through their WebView clients.
 */
@RunWith(RobolectricTestRunner::class)
class WebTabsTest {
    private lateinit var activity: MainActivity

    @Before
    fun config() {
        // Forces the built-in addresses, so a tab loads its default URL until a test switches this
        // on.
        AppConfig.useRemoteUrls = false
        // With no block list, no rules are injected unless a test loads one.
        AppConfig.blockList = null
    }

    /**
     * Setting selectedItemId takes the same path as a tap; the idle lets the fragment transaction
     * run before the cache lookup.
     */
    private fun select(tab: Int): WebViewFragment {
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = tab
        idle()
        return activity.fragmentCache[tab] as WebViewFragment
    }

    /**
     * Assigns a fresh activity on each call, so a second call in one test gets a new MainActivity
     * and a new blog tab.
     */
    private fun blog(): WebViewFragment { activity = launchMain(); return select(R.id.navigation_blog) }
    private fun WebViewFragment.shown(id: Int) = requireView().findViewById<View>(id).visibility == View.VISIBLE
    private fun WebViewFragment.click(id: Int) = requireView().findViewById<View>(id).performClick()
    private fun loaded(f: WebViewFragment) = shadowOf(f.webView).lastLoadedUrl
    private fun client(f: WebViewFragment) = shadowOf(f.webView).webViewClient
    /**
     * Reports a main-frame failure with a null error.
     */
    private fun fail(f: WebViewFragment, url: String) = client(f).onReceivedError(f.webView, request(url), null)
    /**
     * Starts and finishes a page, then idles 400 ms so any tasks posted after the finish with a
     * short delay have run.
     */
    private fun finishPage(f: WebViewFragment, url: String) {
        client(f).onPageStarted(f.webView, url, null); client(f).onPageFinished(f.webView, url); idle(400)
    }

    @Test
    fun tabsLoadTheConfiguredAddressesOnlyOnceTheConfigIsLoaded() {
        // These remote addresses are set while useRemoteUrls is false, so the blog tab must still
        // load its default.
        AppConfig.blogUrl = "https://blog.example/remote/"
        AppConfig.faqUrl = "https://faq.example/remote/"
        val blog = blog()
        assertEquals("https://blog.maker.example/", loaded(blog))
        val settings = blog.webView.settings
        // No file: page script reads other files or origins; an https page loads nothing over http
        assertFalse(settings.allowFileAccessFromFileURLs)
        assertFalse(settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)

        // Switched on after the blog tab has loaded; the FAQ tab, first shown after this, loads
        // its configured address.
        AppConfig.useRemoteUrls = true
        assertEquals("https://faq.example/remote/", loaded(select(R.id.navigation_faq)))
    }

    @Test
    fun mainFrameErrorShowsErrorPageWhoseButtonsAndTabRefreshRecover() {
        val f = blog()
        val home = "https://blog.maker.example/"
        // A failed image is no page failure; a failed page is.
        client(f).onReceivedError(f.webView, request("https://blog.maker.example/pic.png", false), null)
        assertFalse(f.shown(R.id.layout_error))
        fail(f, "https://blog.maker.example/post/7")
        assertTrue(f.shown(R.id.layout_error))
        assertFalse(f.shown(R.id.loading_indicator))
        assertFalse(f.shown(R.id.webview))
        // Retry loads the address that failed (post/7), not the home page.
        f.click(R.id.btn_retry)
        assertEquals("https://blog.maker.example/post/7", loaded(f))
        finishPage(f, "https://blog.maker.example/post/7")
        assertFalse(f.shown(R.id.layout_error))
        assertTrue(f.shown(R.id.webview))

        fail(f, "https://blog.maker.example/post/8")
        // Go home loads the tab's default address over the error page.
        f.click(R.id.btn_go_home)
        assertEquals(home, loaded(f))
        finishPage(f, home)
        assertFalse(f.shown(R.id.loading_indicator))

        // Tapping the selected tab again refreshes it; the reloaded page clears the error page.
        fail(f, "https://blog.maker.example/post/9")
        // Selecting the tab that is already selected reloads the WebView, and the reload is
        // counted once.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigation_blog
        assertEquals(1, shadowOf(f.webView).reloadInvocations)
        finishPage(f, "https://blog.maker.example/post/9")
        assertFalse(f.shown(R.id.loading_indicator))
        assertFalse(f.shown(R.id.layout_error))
        assertTrue(f.shown(R.id.webview))

        // Another address loaded over the error page shows the WebView again.
        fail(f, "https://blog.maker.example/post/10")
        f.loadExternalUrl("https://blog.maker.example/post/11")
        finishPage(f, "https://blog.maker.example/post/11")
        assertFalse(f.shown(R.id.layout_error))
        assertTrue(f.shown(R.id.webview))
    }

    @Test
    fun onlineItemsTabRecoversWhenReselectedAfterAFailedLoad() {
        // Online mode must be set before launch; the items tab's WebView fragment is then reached
        // through ItemsFragment.webFragment.
        AppConfig.offlineMode = false
        activity = launchMain()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        nav.selectedItemId = R.id.navigation_items
        idle()
        val f = (activity.fragmentCache[R.id.navigation_items] as ItemsFragment).webFragment!!
        fail(f, "https://blog.example/items/")
        assertTrue(f.shown(R.id.layout_error))
        // Reselecting the items tab after the failure is the recovery step; offlineMode is set to
        // true before the page finishes.
        nav.selectedItemId = R.id.navigation_items
        AppConfig.offlineMode = true
        finishPage(f, "https://blog.example/items/")
        assertFalse(f.shown(R.id.loading_indicator))
        assertFalse(f.shown(R.id.layout_error))
        assertTrue(f.shown(R.id.webview))
    }

    @Test
    fun userRulesOfTheBlocklistAreInjectedAfterThePageFinishes() {
        // Four user rules: one is disabled and one is for another host. The allowlist holds one
        // subdomain.
        AppConfig.loadBlockList("""{"filters": {
            "user-filter": {"enabled": true,
                "rules": "blog.maker.example##.ad-banner\nblog.maker.example###promo\nblog.maker.example##.old\nfaq.example##.faq-ad",
                "disabled-rules": "blog.maker.example##.old"},
            "allowlist": {"enabled": true, "domains": ["safe.blog.maker.example"]}}}""")
        val f = blog()
        // A page on blog.maker.example gets only its own enabled rules, .ad-banner and #promo. The
        // disabled .old and the faq.example rule are left out.
        client(f).onPageFinished(f.webView, "https://blog.maker.example/post/1")
        idle(200)
        val js = shadowOf(f.webView).lastEvaluatedJavascript
        assertTrue(js, js.contains("var selectors = ['.ad-banner','#promo'];"))
        // One CSS rule a line: the JavaScript string must be a newline escape, not a backslash and n.
        assertTrue(js.contains("}).join('\\n');"))

        // A host on the allowlist gets no selectors script.
        client(f).onPageFinished(f.webView, "https://safe.blog.maker.example/")
        idle(200)
        assertFalse(shadowOf(f.webView).lastEvaluatedJavascript.contains("selectors"))
    }

    @Test
    fun nonHttpLinkAsksFirstThenLaunchesTheAppOrSaysNoneIsThere() {
        val f = blog()
        // Makes startActivity fail for intents that no activity matches, so the none-found toast
        // path is reached.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // An https link returns false, leaving the WebView to load it itself.
        assertFalse(client(f).shouldOverrideUrlLoading(f.webView, request("https://blog.maker.example/a")))
        // A weixin: link is taken by the client, which asks the user first.
        assertTrue(client(f).shouldOverrideUrlLoading(f.webView, request("weixin://dl/scan")))
        idle()
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals("该网页需要打开「外部应用」\n\n是否允许？", dialog.findViewById<TextView>(R.id.dialog_message).text.toString())
        // Confirming when no app can take the link shows the toast instead of starting anything.
        dialog.findViewById<View>(R.id.dialog_confirm).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("设备中没有找到相关软件", ShadowToast.getTextOfLatestToast())

        val link = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"
        // The intent the link parses to, with BROWSABLE added, is registered so the package
        // manager finds the scanner app and its label.
        val target = Intent.parseUri(link, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE)
        shadowOf(activity.packageManager).addResolveInfoForIntent(target, ResolveInfo().apply {
            nonLocalizedLabel = "扫码助手"
            activityInfo = ActivityInfo().apply { packageName = "com.example.scanner"; name = "Scan" }
        })
        assertTrue(client(f).shouldOverrideUrlLoading(f.webView, request(link)))
        idle()
        dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.dialog_message).text.contains("「扫码助手」"))
        // Cancel starts nothing, and the same link then asks again.
        dialog.findViewById<View>(R.id.dialog_cancel).performClick()
        assertTrue(shadowOf(activity).nextStartedActivity == null)
        assertTrue(client(f).shouldOverrideUrlLoading(f.webView, request(link)))
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_confirm).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("zxing://scan/"), started.data)
        assertEquals("com.example.scanner", started.`package`)
    }

    @Test
    fun videoGoesFullScreenAndBackAndFileChooserAnswersThePage() {
        val f = blog()
        val chrome = shadowOf(f.webView).webChromeClient
        val video = View(activity)
        var hidden = 0
        // The callback counts how often the WebView is told that the custom view was closed.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        val full = f.requireView().findViewById<ViewGroup>(R.id.fullscreen_container)
        assertTrue(f.shown(R.id.fullscreen_container))
        assertSame(video, full.getChildAt(0))
        assertFalse(f.shown(R.id.webview))
        assertFalse(f.shown(R.id.floating_btn_wrapper))
        // Hiding must remove the video, bring back the page and the floating button, and call the
        // callback once.
        chrome.onHideCustomView()
        assertEquals(0, full.childCount)
        assertFalse(f.shown(R.id.fullscreen_container))
        assertTrue(f.shown(R.id.webview))
        assertTrue(f.shown(R.id.floating_btn_wrapper))
        assertEquals(1, hidden)

        var picked: Array<Uri>? = null
        // A return of true means the client takes the chooser; the choice comes back through the
        // callback.
        assertTrue(chrome.onShowFileChooser(f.webView, { picked = it }, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        val file = Uri.parse("content://files.example/doc/1")
        // An OK result carrying one content URI reaches the page as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)
    }

    @Test
    fun floatingButtonOpensDownloadsAndIsDraggedToAnEdgeThatIsKept() {
        var f = blog()
        idle()
        val glass = f.requireView().findViewById<View>(R.id.liquid_glass_btn)
        // A click opens the download page under the tag DownloadPage, which is popped before the
        // drag starts.
        glass.performClick()
        idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("DownloadPage"))
        activity.supportFragmentManager.popBackStackImmediate()

        fun touch(action: Int, x: Float, y: Float) =
            glass.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        val btn = f.requireView().findViewById<View>(R.id.floating_btn_wrapper)
        val dp = activity.resources.displayMetrics.density
        // The furthest right the button may move is the parent's width less 76 dp. For example,
        // 360 dp at density 2 gives 720 − 152 = 568 px.
        val maxTx = (btn.parent as View).width - 76 * dp
        touch(MotionEvent.ACTION_DOWN, 30f, 300f)
        // A move of 60% of that range counts as a drag, so the event is consumed.
        assertTrue(touch(MotionEvent.ACTION_MOVE, 30f + maxTx * 0.6f, 280f))
        touch(MotionEvent.ACTION_UP, 30f + maxTx * 0.6f, 280f)
        // After release the button snaps to the nearer side. 60% is past the middle, so x ends at
        // maxTx, and the 20 px rise is kept as y.
        idle(300)
        assertEquals(maxTx, btn.translationX, 0.5f)
        assertEquals(-20f, btn.translationY, 0.5f)
        // The x position is saved in the float_btn preferences.
        val prefs = activity.getSharedPreferences("float_btn", Context.MODE_PRIVATE)
        assertEquals(maxTx, prefs.getFloat("x", 0f), 0.5f)

        // A new activity and a new blog tab read the saved position back.
        f = blog()
        idle()
        val again = f.requireView().findViewById<View>(R.id.floating_btn_wrapper)
        assertEquals(maxTx, again.translationX, 0.5f)
        assertEquals(-20f, again.translationY, 0.5f)
    }
}
