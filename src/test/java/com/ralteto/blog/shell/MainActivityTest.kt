/*
 * Tests MainActivity's own behavior under Robolectric: privacy consent, update prompts, tab
 * caching, reselection, back handling and keyboard layout. Each test sets the consent pref and any
 * AppConfig values first, because the activity reads them while it starts, and then starts the
 * activity through launch. resetConfig puts the shared AppConfig fields back after each test.
 * Dialogs are read through ShadowDialog's latest dialog, and the overlay browser is found in the
 * fragment manager by its tag.
 */
package com.ralteto.blog.shell

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.ralteto.blog.AppConfig
import com.ralteto.blog.ExternalWebViewFragment
import com.ralteto.blog.MainActivity
import com.ralteto.blog.R
import com.ralteto.blog.WebViewFragment
import com.ralteto.blog.ui.items.ItemsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** MainActivity's jobs, each run from the activity's start with prefs and AppConfig values set first. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This is the same prefs file that MainActivity reads for consent and double-tap refresh.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    private lateinit var main: MainActivity
    private lateinit var controller: ActivityController<MainActivity>
    private val url = "https://dl.example/app.apk"

    /**
     * AppConfig outlives each activity, so every field a test sets is put back here.
     */
    @After
    fun resetConfig() {
        AppConfig.privacyData = null
        AppConfig.updateData = null
        AppConfig.useRemoteUrls = false
        AppConfig.blogTabTitle = "博客"
        AppConfig.offlineMode = true
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun launch(agreed: Boolean = true): MainActivity {
        prefs.edit().putBoolean("privacy_policy_agreed", agreed).commit()
        // Keeps the controller so that tests can stop, start or recreate this activity.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        idle()
        return main
    }
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun text(id: Int) = dialog().findViewById<TextView>(id).text.toString()
    private fun nav() = main.binding.bottomNavigation
    private fun margin() = (main.binding.fragmentContainer.layoutParams as FrameLayout.LayoutParams).bottomMargin
    private fun external() = main.supportFragmentManager.findFragmentByTag("ExternalWebView") as ExternalWebViewFragment?
    private fun web(id: Int) = shadowOf((main.fragmentCache[id] as WebViewFragment).webView)

    @Test
    fun privacyConsentLinksReopenAndAgree() {
        // The content is a template: its placeholders are filled from privacyUrl and privacyText,
        // and its link tag becomes a clickable span.
        AppConfig.privacyData = AppConfig.PrivacyData(title = "条款", content = "读<a href=\"{{privacy_url}}\">{{privacy_text}}</a>\n完",
            privacyUrl = "https://policy.example/p", privacyText = "《隐私》", agreeButton = "好")
        // A pending update checks that the update prompt waits until consent is given.
        AppConfig.updateData = AppConfig.UpdateData(versionCode = 1300, versionName = "1.3.0", downloadUrl = url)
        launch(agreed = false)
        val first = dialog()
        assertEquals("条款", text(R.id.privacyDialogTitle))
        assertEquals("好", text(R.id.privacyAgreeButton))
        assertEquals(R.style.PrivacyDialogAnimation, first.window!!.attributes.windowAnimations)
        val content = first.findViewById<TextView>(R.id.privacyDialogContent).text as Spanned
        // The tags are gone from the text, and the placeholder is replaced with the link text.
        assertEquals("读《隐私》\n完", content.toString())
        // The span's onClick takes any view, so the navigation bar serves as one.
        content.getSpans(0, content.length, ClickableSpan::class.java).single().onClick(nav())
        idle()
        assertFalse(first.isShowing)
        assertEquals("https://policy.example/p", external()!!.requireArguments().getString("arg_url"))
        // The consent dialog is hidden while the link shows, but it is still the latest dialog, so
        // no new one has been made yet.
        assertSame(first, dialog())

        // Back closes the overlay, and a new consent dialog is shown in place of the first one.
        main.onBackPressed() // closing the overlay browser brings the consent back
        idle()
        assertNull(external())
        assertNotSame(first, dialog())
        assertTrue(dialog().isShowing)
        dialog().findViewById<View>(R.id.privacyAgreeButton).performClick()
        assertTrue(prefs.getBoolean("privacy_policy_agreed", false))
        // After agreeing, the activity drops its back-stack listener.
        assertNull(main.backStackListener)
        // The update dialog appears only after consent, with the version name prefixed by "v".
        assertEquals("v1.3.0", text(R.id.updateVersion)) // the update check follows the consent
    }

    @Test
    fun privacyExitFinishesWithDefaultTexts() {
        launch(agreed = false)
        // With no privacy data loaded, the dialog uses the PrivacyData defaults.
        assertEquals(AppConfig.PrivacyData().title, text(R.id.privacyDialogTitle))
        assertTrue(text(R.id.privacyDialogContent).contains("《用户协议》和《隐私政策》"))
        dialog().findViewById<View>(R.id.privacyExitButton).performClick()
        assertTrue(main.isFinishing)
        assertFalse(prefs.getBoolean("privacy_policy_agreed", false))
    }

    @Test
    fun forcedUpdateOpensTheDownload() {
        // The arguments are positional: version code, version name, title, content and download
        // URL.
        AppConfig.updateData = AppConfig.UpdateData(1300, "1.3.0", "新版本", "修复", url, forceUpdate = true)
        launch()
        assertEquals("新版本", text(R.id.updateTitle))
        assertEquals("修复", text(R.id.updateContent))
        // A forced update hides the log button and cannot be cancelled.
        assertEquals(View.GONE, dialog().findViewById<View>(R.id.updateLogButton).visibility)
        assertFalse(shadowOf(dialog()).isCancelable)
        dialog().findViewById<View>(R.id.updateNowButton).performClick()
        assertFalse(dialog().isShowing)
        // Tapping update now starts a view intent for the download URL.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }

    @Test
    fun updateRulesSkipTheDialog() {
        for (data in listOf(
            AppConfig.UpdateData(versionCode = 1200, versionName = "1.3.0", downloadUrl = url), // not newer
            AppConfig.UpdateData(versionName = "1.2.0", downloadUrl = url), // the running version
            AppConfig.UpdateData(versionCode = 1300, versionName = "1.3.0", downloadUrl = " ") // no link
        )) {
            // Clears the record, so the latest dialog is null unless this launch shows one.
            ShadowDialog.reset()
            AppConfig.updateData = data
            launch()
            // The data text serves as the assertion message, naming the case that failed.
            assertNull(data.toString(), ShadowDialog.getLatestDialog())
        }
        // An update with a download URL and a newer code, but not forced.
        AppConfig.updateData = AppConfig.UpdateData(versionCode = 1300, downloadUrl = url)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(shadowOf(dialog()).isCancelable)
        assertEquals(View.VISIBLE, dialog().findViewById<View>(R.id.updateLogButton).visibility)
        dialog().findViewById<View>(R.id.updateLogButton).performClick()
        ShadowDialog.reset()
        // Restarting the same activity does not check for updates again.
        controller.stop().start() // checked once per activity
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun tabsArePreloadedOnceAndShownFromTheCache() {
        // The config is loaded before launch, so the tab title takes effect when the menu is
        // built.
        AppConfig.loadConfig("""{"code":200,"data":{"tabs":{"nav_blog":{"enabled":true,"url":"","title":"文章"}}}}""")
        launch()
        // Advances the looper so the tab preloading can finish.
        idle(800)
        // Only these three tabs are preloaded; the others are created when first opened.
        val preloaded = setOf(R.id.navigation_home, R.id.navigation_blog, R.id.navigation_items)
        assertEquals(preloaded, main.fragmentCache.keys)
        assertEquals(3, main.supportFragmentManager.fragments.size)
        assertEquals("文章", nav().menu.findItem(R.id.navigation_blog).title.toString())

        nav().selectedItemId = R.id.navigation_blog
        idle()
        val blog = main.fragmentCache[R.id.navigation_blog]!!
        assertSame(blog, main.currentFragment)
        assertTrue(blog.isVisible)
        // Switching tabs hides the previous fragment instead of removing it.
        assertTrue(main.fragmentCache[R.id.navigation_home]!!.isHidden)
        nav().selectedItemId = R.id.navigation_about
        idle()
        // Opening the about tab for the first time adds a fourth fragment.
        assertEquals(4, main.supportFragmentManager.fragments.size)
        assertTrue(nav().height > 0)
        // The container's bottom margin matches the navigation bar's height, so the bar does not
        // cover the content.
        assertEquals(nav().height, margin())
    }

    @Test
    fun recreatedActivityReusesTheTabsItRestored() {
        launch()
        idle(800)
        nav().selectedItemId = R.id.navigation_items
        idle()
        // The recreated activity restores its fragments from saved state.
        controller.recreate() // e.g. a rotation
        main = controller.get()
        idle()
        nav().selectedItemId = R.id.navigation_blog
        idle()
        val fragments = main.supportFragmentManager.fragments
        // Still three fragments means the restored ones were reused, not added again.
        assertEquals(3, fragments.size)
        assertEquals(listOf(main.fragmentCache[R.id.navigation_blog]), fragments.filter { !it.isHidden })
        val items = main.fragmentCache[R.id.navigation_items] as ItemsFragment
        // The items tab restored its own child page without adding a second one.
        assertEquals(1, items.childFragmentManager.fragments.size)
    }

    @Test
    fun reselectingATabRefreshesItWhenDoubleTapIsOn() {
        launch()
        nav().selectedItemId = R.id.navigation_blog
        idle()
        val before = web(R.id.navigation_blog).reloadInvocations
        nav().selectedItemId = R.id.navigation_blog
        // Selecting the current tab again reloads its page once.
        assertEquals(before + 1, web(R.id.navigation_blog).reloadInvocations)
        prefs.edit().putBoolean("double_tap_refresh", false).commit()
        nav().selectedItemId = R.id.navigation_blog
        // With double_tap_refresh off, reselecting does not reload.
        assertEquals(before + 1, web(R.id.navigation_blog).reloadInvocations)
        // Removing the key brings back the default for later tests.
        prefs.edit().remove("double_tap_refresh").commit()
    }

    @Test
    fun backClosesOverlayHistoryAndPagesThenExitsOnSecondPress() {
        // Online mode makes the items tab a web page with its own history.
        AppConfig.offlineMode = false
        launch()
        // The overlay is made visible directly, so back has to hide it.
        main.binding.overlayContainer.visibility = View.VISIBLE
        main.onBackPressed()
        // Hiding the overlay takes a delay, so the looper is advanced before checking.
        idle(300)
        assertEquals(View.GONE, main.binding.overlayContainer.visibility)

        main.showExternalWebView("https://page.example/")
        idle()
        shadowOf(external()!!.webView).setCanGoBack(true)
        main.onBackPressed()
        // While the overlay's page can go back, back goes back in that page instead of closing it.
        assertEquals(1, shadowOf(external()!!.webView).goBackInvocations)
        shadowOf(external()!!.webView).setCanGoBack(false)
        main.onBackPressed()
        idle()
        // With no history left, back closes the overlay.
        assertNull(external())

        nav().selectedItemId = R.id.navigation_items // the online items page keeps its own history
        idle()
        val items = shadowOf((main.currentFragment as ItemsFragment).webFragment!!.webView)
        items.setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, items.goBackInvocations)
        items.setCanGoBack(false)

        nav().selectedItemId = R.id.navigation_faq
        idle()
        web(R.id.navigation_faq).setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, web(R.id.navigation_faq).goBackInvocations)
        web(R.id.navigation_faq).setCanGoBack(false)

        main.onBackPressed()
        // At the root, the first back press only shows a toast.
        assertEquals("再按一次退出软件", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun keyboardMovesTheNavigationOffAndBack() {
        launch()
        val decor = main.window.decorView
        // The display height stands in for the visible window frame here, so shrinking it
        // simulates a keyboard.
        val display = shadowOf(ShadowDisplay.getDefaultDisplay()) // Robolectric's visible frame is the display
        val full = decor.height
        val navHeight = nav().height
        // Losing a third of the height moves the navigation bar down by that amount and removes
        // the container's margin; for example, 1800 px shrunk to 1200 moves it by 600.
        display.setHeight(full * 2 / 3)
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals((full - full * 2 / 3).toFloat(), nav().translationY)
        assertEquals(0, margin())
        // Losing a tenth is under the 15% threshold, so the bar and the margin are restored.
        display.setHeight(full * 9 / 10) // below 15 %: not a keyboard
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(0f, nav().translationY)
        assertEquals(navHeight, margin())
    }
}
