/*
 * Hosts a full-screen WebView that loads the URL passed in the "arg_url" argument. It shares its
 * public fields with three helpers: ExternalWebViewClient handles page start, finish and errors,
 * ExternalChromeClient handles progress and file-chooser requests, and ProgressAnimation steps the
 * bar on mainHandler. The helpers write the flags loadFailed, progress, displayedProgress and
 * qqAuthRedirect, and this class reads them back, so those meanings must stay in step.
 * onViewCreated must run first because it binds the lateinit views the helpers touch, and
 * onDestroyView undoes its status bar change and destroys the WebView. URLs containing
 * graph.qq.com get a desktop User-Agent and a privacy dialog, are not paused in onPause, and
 * reload in onResume.
 */
package com.ralteto.blog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

class ExternalWebViewFragment : Fragment() {

    lateinit var webView: WebView
    lateinit var tvTitle: TextView
    lateinit var progressBar: ProgressBar
    lateinit var layoutError: View
    private lateinit var btnRetry: View
    private lateinit var btnGoHome: View

    /**
     * Captured in onViewCreated before the window is changed, so onDestroyView can restore exactly
     * what was there.
     */
    var originalStatusBarColor: Int = 0
    var originalSystemUiVisibility: Int = 0

    /**
     * Set by the web client's showError on a main-frame failure and cleared on every navigation or
     * page start. While it is true, progress updates are ignored and onPageFinished leaves the
     * WebView hidden.
     */
    var loadFailed = false
    var errorUrl: String? = null
    /**
     * progress is the latest value reported by onProgressChanged. displayedProgress is what the
     * bar shows, and it lags behind until ProgressAnimation catches up. Both reset to 0 when a
     * page starts.
     */
    var progress = 0
    var displayedProgress = 0
    /**
     * The runnable chain currently stepping the bar; it is replaced on every progress update so
     * only one chain is queued.
     */
    var progressAnimation: ProgressAnimation? = null
    /** The QQ privacy tip, dismissed with the view. */
    var qqTipDialog: Dialog? = null

    /** Tracks whether we just had a QQ auth redirect, to ensure cookies are flushed before reload */
    var qqAuthRedirect = false

    /** File chooser callback from WebChromeClient.onShowFileChooser */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    /** Launcher for the file chooser intent */
    val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val resultUri = if (result.resultCode == Activity.RESULT_OK) {
            // A cancelled chooser or a result with no data yields null, which the page treats as
            // no file selected.
            result.data?.let { WebChromeClient.FileChooserParams.parseResult(result.resultCode, it) }
        } else null
        // The WebView expects exactly one answer per chooser request, so the callback is answered
        // once and then cleared.
        filePathCallback?.onReceiveValue(resultUri)
        filePathCallback = null
    }

    /** Main-thread handler for progress animation and delayed tasks */
    val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_external_web_view, container, false)

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        webView = view.findViewById(R.id.webView)
        tvTitle = view.findViewById(R.id.tvTitle)
        progressBar = view.findViewById(R.id.progressBar)
        layoutError = view.findViewById(R.id.layoutError)
        btnRetry = view.findViewById(R.id.btnRetry)
        btnGoHome = view.findViewById(R.id.btnGoHome)

        // Back button
        view.findViewById<View>(R.id.btnBack).setOnClickListener { parentFragmentManager.popBackStack() }

        // Retry button
        btnRetry.setOnClickListener {
            // If no failure URL was recorded, only the flag is cleared; nothing reloads and the
            // error layout stays visible.
            loadFailed = false
            errorUrl?.let { url ->
                fadeOut(this, layoutError)
                // reload() re-requests the WebView's current page, not errorUrl. onPageStarted
                // then resets progress and shows the bar.
                webView.reload()
            }
        }

        // Go home button
        btnGoHome.setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // --- WebView settings ---
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            // Images load; an https page loads nothing over plain http (no mixed content)
            loadsImagesAutomatically = true
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            // Viewport - allow pages to set their own viewport and use proper scaling
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        // Focus
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true

        // Hardware layer for the WebView
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Keep WebView invisible until content loads
        webView.visibility = View.INVISIBLE
        // Alpha is zeroed along with visibility so fadeIn, which animates alpha to 1, gives a real
        // fade when the page is revealed.
        webView.alpha = 0f

        // Set status bar icons to dark
        val window = activity?.window
        if (window != null) {
            // Saved before the color and flags below are overwritten; the restore in onDestroyView
            // depends on this order.
            originalStatusBarColor = window.statusBarColor
            @Suppress("DEPRECATION")
            originalSystemUiVisibility = window.decorView.systemUiVisibility
            window.statusBarColor = android.graphics.Color.WHITE
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR for dark icons on light background
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or
                android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // JavaScript interface to detect fullscreen API blocking
        webView.addJavascriptInterface(FullScreenBridge(this), "Android")

        // WebView client to handle navigation
        webView.webViewClient = ExternalWebViewClient(this)

        // WebChrome client for progress, title and file upload
        webView.webChromeClient = ExternalChromeClient(this)

        // Download listener
        webView.setDownloadListener(DownloadDialogListener(0, this))

        // Initial progress bar state
        progressBar.visibility = View.VISIBLE
        progressBar.alpha = 1f

        // Load URL from arguments
        val url = arguments?.getString("arg_url")
        // Without an "arg_url" argument nothing loads, and the WebView stays invisible behind the
        // visible progress bar.
        if (url != null) {
            // QQ auth page: use a desktop Chrome User-Agent
            if (url.contains("graph.qq.com")) {
                webView.settings.userAgentString =
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            }

            // Hide the top bar
            val isQQAuth = url.contains("graph.qq.com")
            // The top bar is hidden for every URL; isQQAuth only decides whether the dialog below
            // appears.
            view.findViewById<View?>(R.id.topBar)?.visibility = View.GONE
            // Loading starts before the dialog is built, so the page loads behind it while the
            // user reads.
            webView.loadUrl(url)

            // QQ auth: show privacy tip dialog
            if (isQQAuth) {
                val act = activity
                if (act != null) {
                // Falls back to a default-constructed config, so the dialog always has text to
                // fill in.
                val config = AppConfig.qqAuthConfig ?: AppConfig.QQAuthConfig()
                val sp = act.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                val fontEnabled = sp.getBoolean("app_font_enabled", true)
                // The "app_font_enabled" preference defaults to true, so the serif theme is used
                // unless the user turned it off.
                val dialogTheme = if (fontEnabled) {
                    R.style.Theme_InternalWebView_Dialog_Serif
                } else {
                    R.style.Theme_InternalWebView_Dialog_Sans
                }

                val dialog = Dialog(act, dialogTheme).apply {
                    setContentView(R.layout.dialog_qq_auth_privacy)
                    setCanceledOnTouchOutside(false)

                    // 窗口属性
                    this.window?.let { win ->
                        win.setBackgroundDrawableResource(android.R.color.transparent)
                        // The dialog takes 88% of the screen width: a 1080 px screen gives (1080 ×
                        // 0.88).toInt() = 950 px, and the height wraps the content.
                        val width = (act.resources.displayMetrics.widthPixels * 0.88).toInt()
                        win.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Android 12+: 背景模糊
                            win.attributes.apply {
                                flags = flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                                blurBehindRadius = 20
                            }
                            // Assigning the attributes back to the window is what applies the flag
                            // changes made above.
                            win.attributes = win.attributes
                        }

                        // 背景遮罩
                        win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                        win.setDimAmount(0.4f)
                    }

                    // 填充文案
                    findViewById<TextView>(R.id.tvDialogTitle)?.text = config.title
                    findViewById<TextView>(R.id.tvMessage)?.text = config.message

                    // A blank warning hides its text view entirely rather than leaving an empty
                    // line.
                    if (config.warning.isNotBlank()) {
                        findViewById<TextView>(R.id.tvWarning)?.apply {
                            text = config.warning
                            visibility = View.VISIBLE
                        }
                    } else {
                        findViewById<TextView>(R.id.tvWarning)?.visibility = View.GONE
                    }

                    findViewById<TextView>(R.id.btnBrowser)?.text = config.browserButton
                    // Dismisses the dialog first, then opens the original URL in an outside app.
                    // Any launch failure is swallowed, leaving the user on the in-app page.
                    findViewById<TextView>(R.id.btnBrowser)?.setOnClickListener {
                        dismiss()
                        try {
                            val browserIntent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            act.startActivity(browserIntent)
                        } catch (_: Exception) { }
                    }
                    findViewById<TextView>(R.id.btnScan)?.text = config.scanButton
                    findViewById<TextView>(R.id.btnScan)?.setOnClickListener {
                        dismiss()
                    }
                }
                qqTipDialog = dialog
                dialog.show()
                }
            }

        }
    }

    /**
     * Called when this fragment's view is destroyed.
     * Restores the status bar and destroys the WebView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Cancel any pending progress animation to avoid updating destroyed views
        progressAnimation?.let { mainHandler.removeCallbacks(it) }
        // Drops every pending task on the shared handler, including the 3-second progress check
        // and the delayed auth reload the web client posts. This keeps them from touching views
        // that are gone.
        mainHandler.removeCallbacksAndMessages(null)
        qqTipDialog?.dismiss()
        val window = activity?.window
        if (window != null) {
            // Restore original status bar color
            window.statusBarColor = originalStatusBarColor
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = originalSystemUiVisibility
        }
        // Guards against destroying a WebView that was never bound.
        if (::webView.isInitialized) {
            webView.destroy()
        }
    }

    override fun onPause() {
        super.onPause()
        // Skip WebView pause during the QQ auth flow
        if (::webView.isInitialized) {
            val currentUrl = webView.url
            // Pages on graph.qq.com keep the WebView running while the fragment is paused; any
            // other URL, or a null one, is paused normally.
            if (currentUrl == null || !currentUrl.contains("graph.qq.com")) {
                webView.onPause()
            }
        }
        // Persist any cookies set during the session
        CookieManager.getInstance().flush()
    }

    override fun onResume() {
        super.onResume()
        if (::webView.isInitialized) {
            webView.onResume()
            // Resume JS timers
            webView.resumeTimers()
            // Reload QQ auth pages on return
            val currentUrl = webView.url
            // Every resume while a graph.qq.com page is current triggers a reload; other pages
            // continue where they were.
            if (currentUrl != null && currentUrl.contains("graph.qq.com")) {
                webView.reload()
            }
        }
    }

    companion object {
        fun openExternalUrl(fragment: ExternalWebViewFragment, url: String): Boolean {
            // Returns true when the URL was handed to another app and false when the WebView
            // should load it. The scheme is lowercased, so "HTTPS" stays in the WebView, and a
            // missing scheme becomes "", which is sent outside.
            val scheme = Uri.parse(url).scheme?.lowercase() ?: ""
            if (scheme != "http" && scheme != "https") {
                val intent = try {
                    // intent: URIs are parsed into a full Intent. Adding the browsable category
                    // and clearing component and selector drop any explicit target named in the
                    // URI.
                    if (scheme == "intent") Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                        // Only let web content reach browsable targets
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        component = null
                        selector = null
                    }
                    else Intent(Intent.ACTION_VIEW, Uri.parse(url))
                } catch (_: Exception) {
                    // A malformed intent: URI falls back to a plain VIEW of the raw string instead
                    // of failing.
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // If the fragment is no longer attached, the intent is dropped, yet true is still
                // returned so the WebView does not load the URL.
                fragment.activity?.runOnUiThread { fragment.startActivity(intent) }
                return true
            }
            return false
        }

        fun fadeIn(fragment: ExternalWebViewFragment, view: View) {
            // Visibility is set right after start, so a GONE or INVISIBLE view reappears and goes
            // from its current alpha to 1 over 300 ms.
            view.animate().alpha(1f).setDuration(300).setInterpolator(DecelerateInterpolator())
                .withEndAction(null).start()
            view.visibility = View.VISIBLE
        }

        fun fadeOut(fragment: ExternalWebViewFragment, view: View, onEnd: (() -> Unit)? = null) {
            view.animate().alpha(0f).setDuration(300).setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    // The view turns GONE only after the 300 ms fade, and onEnd runs after that;
                    // onPageFinished uses this to hand over from the bar to the WebView.
                    view.visibility = View.GONE
                    onEnd?.invoke()
                }.start()
        }
    }
}
