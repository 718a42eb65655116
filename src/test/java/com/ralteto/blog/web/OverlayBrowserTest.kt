/*
 * Checks the full-window browser fragment that MainActivity.showExternalWebView adds under the tag
 * ExternalWebView. It covers loading, stepped progress, the title, the error page and its buttons,
 * the QQ sign-in tip dialog and its sizing, and the download refusal. open launches MainActivity
 * once per test through launchMain, asks it for the overlay and returns the fragment found by tag.
 * The tests then act through the fragment's WebView clients and views, and read dialogs through
 * ShadowDialog's latest one.
 */
package com.ralteto.blog.web

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import android.view.WindowManager.LayoutParams.MATCH_PARENT
import android.widget.TextView
import com.ralteto.blog.AppConfig
import com.ralteto.blog.ExternalWebViewFragment
import com.ralteto.blog.MainActivity
import com.ralteto.blog.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The overlay browser that MainActivity.showExternalWebView opens over the tabs. */
@RunWith(RobolectricTestRunner::class)
class OverlayBrowserTest {
    /**
     * Set by the first open; later opens in the same test reuse this activity, so the overlay can
     * be closed and shown again over it.
     */
    private lateinit var activity: MainActivity

    /**
     * The idle lets the fragment transaction commit; the !! fails the test if no overlay was
     * added.
     */
    private fun open(url: String): ExternalWebViewFragment {
        if (!::activity.isInitialized) activity = launchMain()
        activity.showExternalWebView(url)
        idle()
        return overlay()!!
    }

    /**
     * Null once the overlay is removed, which is how the tests see that a button closed it.
     */
    private fun overlay() = activity.supportFragmentManager.findFragmentByTag("ExternalWebView") as ExternalWebViewFragment?
    private fun ExternalWebViewFragment.click(id: Int) { requireView().findViewById<View>(id).performClick(); idle() }
    /**
     * Reads a view from whichever dialog was shown last, so it must be called right after the
     * dialog in question appears.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id)

    @Test
    fun loadsTheAddressStepsProgressShowsTitleAndErrorPageButtons() {
        val url = "https://docs.example/terms"
        var o = open(url)
        val web = shadowOf(o.webView)
        assertEquals(url, web.lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, o.webView.settings.mixedContentMode)
        web.webChromeClient.onProgressChanged(o.webView, 60)
        // Runs a single queued task, so only the first progress step is seen: from 0 toward 60
        // that step is 12.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(12, o.progressBar.progress) // a fifth of the gap a step
        // After a second the remaining steps have closed the gap, and the bar sits at the reported
        // 60.
        idle(1000)
        assertEquals(60, o.progressBar.progress)
        web.webChromeClient.onReceivedTitle(o.webView, "服务条款")
        assertEquals("服务条款", o.tvTitle.text.toString())

        // A main-frame failure of the loaded address swaps the page for the error layout and hides
        // the bar.
        web.webViewClient.onReceivedError(o.webView, request(url), null)
        assertEquals(View.VISIBLE, o.layoutError.visibility)
        assertEquals(View.GONE, o.progressBar.visibility)
        o.click(R.id.btnRetry)
        // Retry reloads the WebView; it does not load the address anew.
        assertEquals(1, web.reloadInvocations)

        // Go home and back close the overlay only, not the app.
        o.click(R.id.btnGoHome)
        assertNull(overlay())
        assertFalse(activity.isFinishing)
        o = open(url)
        o.click(R.id.btnBack)
        assertNull(overlay())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun qqSignInPageShowsTheConfiguredTipOrTheDefaults() {
        // An empty warning hides the warning line, while the title comes from the config.
        AppConfig.qqAuthConfig = AppConfig.QQAuthConfig(title = "扫码登录", warning = "")
        val qq = "https://graph.qq.com/oauth2.0/show?which=Login"
        val o = open(qq)
        assertEquals("扫码登录", dialogText(R.id.tvDialogTitle).text.toString())
        assertEquals(View.GONE, dialogText(R.id.tvWarning).visibility)
        dialogText(R.id.btnScan).performClick()
        // Scan only dismisses the tip, and the QQ page stays loaded in the overlay.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(qq, shadowOf(o.webView).lastLoadedUrl)
        o.click(R.id.btnGoHome)

        // With no config, the dialog falls back to QQAuthConfig's default values, with the warning
        // shown.
        AppConfig.qqAuthConfig = null
        open(qq)
        val defaults = AppConfig.QQAuthConfig()
        assertEquals(defaults.title, dialogText(R.id.tvDialogTitle).text.toString())
        assertEquals(View.VISIBLE, dialogText(R.id.tvWarning).visibility)
        assertEquals("去浏览器", dialogText(R.id.btnBrowser).text.toString())
        // The browser button hands the same address to an outside app through ACTION_VIEW.
        dialogText(R.id.btnBrowser).performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse(qq), browser.data)
    }

    @Test
    fun qqTipDialogSizesItsOwnWindowNotTheApps() {
        val o = open("https://graph.qq.com/oauth2.0/show?which=Login")
        val dialog = ShadowDialog.getLatestDialog()
        // The tip dialog's window is 88% of the screen width (720 px gives 633). The activity's
        // own window must stay MATCH_PARENT.
        assertEquals((activity.resources.displayMetrics.widthPixels * 0.88).toInt(), dialog.window!!.attributes.width)
        assertEquals(MATCH_PARENT, activity.window.attributes.width)
        dialog.findViewById<View>(R.id.btnScan).performClick()
        // Closing the overlay after the dialog leaves the activity window at full size in both
        // directions.
        o.click(R.id.btnGoHome)
        assertEquals(MATCH_PARENT, activity.window.attributes.width)
        assertEquals(MATCH_PARENT, activity.window.attributes.height)
    }

    @Test
    fun downloadInsideTheOverlayIsRefusedAndTheNoticeClosesIt() {
        val o = open("https://docs.example/files")
        // Simulates the page starting a package download inside the overlay.
        shadowOf(o.webView).downloadListener.onDownloadStart(
            "https://docs.example/files/app.apk", "UA", "attachment; filename=app.apk",
            "application/vnd.android.package-archive", 1024L
        )
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("我知道了", dialog.findViewById<TextView>(R.id.btnCancel).text.toString())
        // The notice's single button closes both the notice and the overlay, while the activity
        // keeps running.
        dialog.findViewById<View>(R.id.btnCancel).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertNull(overlay())
        assertFalse(activity.isFinishing)
    }
}
