/*
 * Hosts one site page in a WebView inside a fragment. Around the page it adds a loading indicator,
 * an error layout, HTML5 fullscreen video, file uploads, a confirm dialog for non-web links and a
 * draggable floating button. Subclasses supply only the start address through getUrl;
 * onViewCreated configures the WebView and then loads it. CustomWebViewClient and the anonymous
 * WebChromeClient share state: isLoadingFailed and failedUrl decide whether the error layout or
 * the page is shown, and customView with customViewCallback marks fullscreen mode. The retry,
 * home, refresh and loadExternalUrl paths each clear the failure flag before loading again, and
 * each page finish schedules a CSS hiding script built from AppConfig.blockList.
 */
package com.ralteto.blog

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.qmdeve.liquidglass.widget.LiquidGlassView
import com.ralteto.blog.downloader.BrowserDownloadHandler
import com.ralteto.blog.downloader.DownloadManager

/**
 * Subclasses must implement getUrl; the view tree from fragment_webview and all behaviour below
 * are shared by every subclass.
 */
abstract class WebViewFragment : Fragment() {

    /**
     * Assigned in onViewCreated; reading it before the view exists throws the lateinit exception.
     */
    lateinit var webView: WebView
    private lateinit var loadingIndicator: ProgressBar
    /**
     * Set only by showLoadFailure; while true, onPageFinished and onProgressChanged leave the
     * indicator hidden and the error layout up.
     */
    private var isLoadingFailed = false

    /**
     * Main-thread handler holding the delayed blocklist injection; clearing its queue in
     * showLoadFailure and onDestroyView cancels an injection still waiting.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Address of the last main-frame load failure, reused by onRetryClicked; while it is null,
     * retry does nothing.
     */
    private var failedUrl: String? = null

    lateinit var layoutError: View
    lateinit var btnRetry: View
    lateinit var btnGoHome: View

    /**
     * Start address for this tab, loaded on creation and by onGoHomeClicked and reset.
     */
    abstract fun getUrl(): String
    private lateinit var downloadHandler: BrowserDownloadHandler

    /**
     * A non-null customView means fullscreen video is on; customViewCallback must be told when it
     * ends so the page can leave fullscreen.
     */
    private var fullscreenContainer: FrameLayout? = null
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    private var colorAnimator: ValueAnimator? = null

    private var floatingBtnWrapper: View? = null

    /**
     * Pending WebView upload request; it is set to null after each answer so it is answered at
     * most once.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered as a property initializer so the launcher exists before the fragment starts, as
     * the Activity Result API requires.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uris = if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                when {
                    // A null result Intent and a non-OK result code both answer the page with
                    // null, which cancels its upload.
                    data == null -> null
                    data.clipData != null -> {
                        // Multi-select pickers fill clipData; three picked files give an array of
                        // three URIs in item order.
                        Array(data.clipData!!.itemCount) { data.clipData!!.getItemAt(it).uri }
                    }
                    // Single-select pickers return their one URI in data.
                    data.data != null -> arrayOf(data.data!!)
                    else -> null
                }
            } else null
            fileUploadCallback?.onReceiveValue(uris)
            fileUploadCallback = null
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_webview, container, false)
    }

    /**
     * Ends fullscreen first through the callback, then stops the animator and queued tasks, then
     * hands the WebView to WebViewPool.recycle as the last step.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        if (customView != null) {
            customViewCallback?.onCustomViewHidden()
            customView = null
            customViewCallback = null
        }

        colorAnimator?.cancel()
        colorAnimator = null
        // Drops a queued blocklist injection so it does not run against the recycled WebView.
        handler.removeCallbacksAndMessages(null)
        fullscreenContainer = null

        WebViewPool.recycle(webView)
    }

    /**
     * Views are bound and the WebView configured before the first loadUrl, and showLoading runs
     * first so the indicator is up before any client callback.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        webView = view.findViewById(R.id.webview)
        loadingIndicator = view.findViewById(R.id.loading_indicator)
        layoutError = view.findViewById(R.id.layout_error)
        btnRetry = view.findViewById(R.id.btn_retry)
        btnGoHome = view.findViewById(R.id.btn_go_home)
        fullscreenContainer = view.findViewById(R.id.fullscreen_container)
        floatingBtnWrapper = view.findViewById(R.id.floating_btn_wrapper)

        context?.let { DownloadManager.getInstance(it) }

        downloadHandler = BrowserDownloadHandler(requireContext(), activity as? MainActivity)
        setupWebView()
        btnRetry.setOnClickListener { onRetryClicked(it) }
        btnGoHome.setOnClickListener { onGoHomeClicked(it) }
        showLoading()

        setupLiquidGlassButton(view)

        webView.loadUrl(getUrl())
    }

    /**
     * Applies settings, cookie policy, rendering hints, both clients, the download listener and
     * the JS bridge; onViewCreated calls it once, before the first load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val webSettings: WebSettings = webView.settings

        webSettings.run {
            // JavaScript & 存储
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true

            // 文件访问
            allowFileAccess = true
            // A file: page's script may not read other files or reach other origins
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            allowContentAccess = true

            // 缩放
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false

            // 缓存
            cacheMode = WebSettings.LOAD_DEFAULT

            // 混合内容：HTTPS 页面不加载任何 HTTP 资源
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            loadsImagesAutomatically = true
            blockNetworkImage = false
            // Lets page script call window.open without a user gesture.
            javaScriptCanOpenWindowsAutomatically = true

            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            // With wide viewport and overview mode, the page is laid out at its own viewport width
            // and first shown zoomed out to fit the screen.
            useWideViewPort = true
            loadWithOverviewMode = true
            setRenderPriority(WebSettings.RenderPriority.HIGH)

            defaultTextEncodingName = "UTF-8"
        }

        webView.isFocusable = true
        webView.isFocusableInTouchMode = true

        // Cookies are accepted, including those set by frames from other sites for this WebView.
        CookieManager.getInstance().run {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // The false argument keeps the important renderer priority even while the WebView is not
        // visible.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)

        webView.webViewClient = CustomWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            // Returns a 1×1 ARGB_8888 bitmap, which is created fully transparent, in place of the
            // default poster shown before a video plays.
            override fun getDefaultVideoPoster(): Bitmap? {
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }

            override fun onHideCustomView() {
                exitFullscreen()
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Re-shows the indicator when progress reports an unfinished load while it is
                // hidden, unless a failure is on screen.
                if (!isLoadingFailed && newProgress < 100 && loadingIndicator.visibility != View.VISIBLE) {
                    showLoading()
                }
            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                super.onReceivedTitle(view, title)
            }

            // Accepts one fullscreen view at a time: a second request, or one arriving while the
            // fragment has no activity, is refused by calling its callback at once.
            override fun onShowCustomView(view: View, callback: CustomViewCallback?) {
                val customView = this@WebViewFragment.customView
                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }

                val activity = activity
                if (activity == null) {
                    callback?.onCustomViewHidden()
                    return
                }

                this@WebViewFragment.customView = view
                this@WebViewFragment.customViewCallback = callback

                // The video view fills the fullscreen container; hiding the WebView and the
                // floating button leaves it alone on screen until exitFullscreen restores them.
                fullscreenContainer?.run {
                    addView(view, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    ))
                    visibility = View.VISIBLE
                }

                webView.visibility = View.GONE

                floatingBtnWrapper?.visibility = View.GONE
            }

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                // Answers any earlier unanswered request with null before replacing it, so the
                // page's previous chooser is not left waiting.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = callback

                // Without params, falls back to a generic openable picker that accepts any type
                // and allows several files.
                val intent: Intent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "*/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                // If launching throws, the request is answered with null at once.
                try {
                    fileChooserLauncher.launch(intent)
                } catch (e: Exception) {
                    fileUploadCallback?.onReceiveValue(null)
                    fileUploadCallback = null
                }
                // Returning true tells the WebView that this fragment now owns the callback and
                // will answer it.
                return true
            }
        }

        // Appends the " Browser/1.0" user agent marker and installs the download listener
        downloadHandler.attachToWebView(webView)

        // Removes any " Browser/1.0" text from the user agent after the download handler has been
        // attached.
        webView.settings.userAgentString = webView.settings.userAgentString.replace(" Browser/1.0", "")

        // Exposes JavaScriptInterface to page scripts as the global object Android.
        webView.addJavascriptInterface(JavaScriptInterface(), "Android")
    }

    private fun exitFullscreen() {
        // Returns early when no fullscreen view is shown, which lets onPause, onHiddenChanged and
        // onHideCustomView call it without checking.
        if (customView == null) return
        webView.visibility = View.VISIBLE
        floatingBtnWrapper?.visibility = View.VISIBLE
        fullscreenContainer?.run {
            removeAllViews()
            visibility = View.GONE
        }
        // The callback runs after the views are restored, and both fields are cleared so a later
        // onShowCustomView is accepted.
        customViewCallback?.onCustomViewHidden()
        customView = null
        customViewCallback = null
    }

    /**
     * Restores the floating button's saved position, keeps it inside bounds, styles the glass
     * view, opens the download page on tap, and lets the button be dragged and snapped to a side.
     */
    private fun setupLiquidGlassButton(root: View) {
        val content = root.findViewById<ViewGroup>(R.id.content_container)
        val glass = root.findViewById<LiquidGlassView>(R.id.liquid_glass_btn)
        val btn = root.findViewById<View>(R.id.floating_btn_wrapper)
        val prefs = requireContext().getSharedPreferences("float_btn", Context.MODE_PRIVATE)

        // Deferred with post so the parent has been laid out and has a size when bounds are first
        // computed.
        root.post {
            val dm = resources.displayMetrics
            val d = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44f, dm)
            val m = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, dm)
            val topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, dm)
            val bottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f, dm)
            // Movement below the system touch slop counts as a tap, not a drag.
            val touchSlop = ViewConfiguration.get(requireContext()).scaledTouchSlop

            var dragging = false; var downX = 0f; var downY = 0f; var parentWidth = 0f
            var maxTx = 0f; var minTy = 0f; var maxTy = 0f; var currentX = prefs.getFloat("x", 0f)

            // Saved translations from the last drag; before any drag the position is 0,0.
            var currentY = prefs.getFloat("y", 0f)

            // Recomputes the drag bounds from the parent's current size
            fun recalcBounds() {
                (btn.parent as? View)?.let { p ->
                    if (p.width > 0 && p.height > 0) {
                        // If the parent has no size yet, the bounds keep their previous values,
                        // which start at 0, so the button is clamped to translation 0,0.
                        parentWidth = p.width.toFloat()
                        // The X range is 0..maxTx; at density 1 with a 360px-wide parent, maxTx =
                        // 360 - 44 - 32 = 284.
                        maxTx = (p.width - d - 2*m).coerceAtLeast(0f)
                        // Y moves upward from the layout position; a 640px-tall parent at density
                        // 1 gives minTy = -(640 - 80 - 56 - 16) = -488 and maxTy = 80 - 16 = 64.
                        minTy = -(p.height - topMargin - bottomMargin - m)
                        // coerceAtLeast keeps maxTy from falling below minTy, so the coerceIn
                        // calls below never get an empty range.
                        maxTy = (topMargin - m).coerceAtLeast(minTy)
                    }
                }
            }

            // Clamps the stored position into the current bounds without changing currentX or
            // currentY, so a larger parent later can bring back the saved spot.
            fun applyPosition() {
                // Cancels a running snap animation so it cannot overwrite the clamped translation.
                btn.animate().cancel()
                recalcBounds()
                btn.translationX = currentX.coerceIn(0f, maxTx)
                btn.translationY = currentY.coerceIn(minTy, maxTy)
            }

            // Applied once now and again on every later layout change of the parent, such as a
            // resize.
            applyPosition()
            (btn.parent as? View)?.addOnLayoutChangeListener { _,_,_,_,_,_,_,_,_ -> applyPosition() }

            glass.apply {
                // A corner radius of half the 44dp size makes the glass view round.
                setCornerRadius(d / 2f)
                setRefractionHeight(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, dm))
                setRefractionOffset(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55f, dm))
                setBlurRadius(10f)
                setDispersion(0.35f)
                setTintAlpha(0.12f)
                setTouchEffectEnabled(true)
                bind(content)
                // Below API 33 the glass view also gets an oval filled background with a one-pixel
                // stroke.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    background = android.graphics.drawable.GradientDrawable().apply {
                        shape = android.graphics.drawable.GradientDrawable.OVAL
                        setColor(Color.parseColor("#4D000000"))
                        setStroke(1, Color.parseColor("#33FFFFFF"))
                    }
                }

                // Taps reach this listener only when the touch listener returned false, that is,
                // when no drag happened.
                setOnClickListener {
                    (activity as? MainActivity)?.showDownloadPage()
                }

                // Returns true only once a drag has begun, so plain taps fall through to the
                // view's own click handling.
                setOnTouchListener { _, event ->
                    var result = false;
                    when (event.action) {
                        // Bounds are refreshed at each press so the drag uses the parent's current
                        // size.
                        MotionEvent.ACTION_DOWN -> { recalcBounds(); dragging = false; downX = event.rawX; downY = event.rawY }
                        MotionEvent.ACTION_MOVE -> { val dx=event.rawX-downX; val dy=event.rawY-downY;
                            // Once either axis passes the slop, the gesture stays a drag until
                            // release; the touch effect is turned off and any snap animation is
                            // stopped.
                            if(!dragging&&(Math.abs(dx)>touchSlop||Math.abs(dy)>touchSlop)){dragging=true;setTouchEffectEnabled(false);btn.animate().cancel()};
                            // Deltas are applied incrementally: the reference point moves with
                            // each event, so currentX and currentY accumulate and stay clamped.
                            if(dragging){currentX=(currentX+dx).coerceIn(0f,maxTx);currentY=(currentY+dy).coerceIn(minTy,maxTy);btn.translationX=currentX;btn.translationY=currentY;downX=event.rawX;downY=event.rawY};
                            result=dragging };
                        // On release after a drag, the button snaps by its centre to the nearer
                        // side. With the 360px parent, translationX 100 gives 100 + 16 + 22 = 138
                        // < 180, so it snaps to 0. The snapped X and current Y are then saved to
                        // prefs.
                        MotionEvent.ACTION_UP -> { if(dragging){val t=if(btn.translationX+m+d/2f<parentWidth/2f)0f else maxTx;currentX=t;currentY=btn.translationY;prefs.edit().putFloat("x",currentX).putFloat("y",currentY).apply();btn.animate().translationX(t).setDuration(150).start();setTouchEffectEnabled(true)};result=dragging };
                        // A cancelled drag turns the touch effect back on but leaves the position
                        // neither snapped nor saved.
                        MotionEvent.ACTION_CANCEL -> { if(dragging)setTouchEffectEnabled(true);result=dragging }
                    };
                    result
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Leaves fullscreen before pausing; flush writes cookies to persistent storage.
        exitFullscreen()
        webView.onPause()
        CookieManager.getInstance().flush()
    }

    /**
     * Hiding ends fullscreen and pauses the WebView as onPause does, but does not flush cookies.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            exitFullscreen()
            webView.onPause()
        } else {
            webView.onResume()
        }
    }

    /**
     * Routes navigations and reports load outcomes by reading and writing the outer fragment's
     * failure state.
     */
    inner class CustomWebViewClient : WebViewClient() {

        /**
         * Each navigation clears the failure flag. The OAuth page goes to the activity's overlay,
         * and every other address goes to launchExternalUrl.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            isLoadingFailed = false
            val urlStr = request?.url?.toString() ?: return false

            if (urlStr.contains("graph.qq.com/oauth2.0/")) {
                showQQAuthInOverlay(urlStr)
                return true
            }

            return launchExternalUrl(urlStr)
        }

        /**
         * String-based overload used by older WebView versions; it follows the same path as the
         * request-based one.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            isLoadingFailed = false
            val urlStr = url ?: return false

            if (urlStr.contains("graph.qq.com/oauth2.0/")) {
                showQQAuthInOverlay(urlStr)
                return true
            }

            return launchExternalUrl(urlStr)
        }

        /**
         * Returns false for http and https so the WebView loads them itself. Every other scheme,
         * including an address that parses without one, becomes an Intent shown in the confirm
         * dialog; a mailto: link, for instance, becomes an ACTION_VIEW intent.
         */
        fun launchExternalUrl(urlStr: String): Boolean {
            val scheme = Uri.parse(urlStr).scheme?.lowercase() ?: ""

            if (scheme != "http" && scheme != "https") {
                val intent = try {
                    if (scheme == "intent") {
                        // intent: URIs are parsed into the Intent they describe, then narrowed:
                        // the browsable category is added, and component and selector are cleared
                        // so the target is found only through intent filters.
                        Intent.parseUri(urlStr, Intent.URI_INTENT_SCHEME).apply {
                            addCategory(Intent.CATEGORY_BROWSABLE)
                            component = null
                            selector = null
                            // Clears the four URI permission grant flags so a web link cannot give
                            // the target app read or write access through this app's URI grants.
                            flags = flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
                        }
                    } else {
                        Intent(Intent.ACTION_VIEW, Uri.parse(urlStr))
                    }.also { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                } catch (_: Exception) {
                    // If the intent: URI fails to parse, a plain view intent for the raw string is
                    // used instead.
                    Intent(Intent.ACTION_VIEW, Uri.parse(urlStr)).also {
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }

                showLaunchConfirmDialog(urlStr, intent)
                return true
            }

            return false
        }

        /**
         * HTTP error statuses are ignored, so the server's error page stays on screen instead of
         * the error layout.
         */
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: android.webkit.WebResourceError?
        ) {
            // Only main-frame failures show the error layout; failed images, scripts and frames
            // are ignored, and only the first failure of a load is reported.
            if (request?.isForMainFrame == true && !isLoadingFailed) {
                showLoadFailure(request.url?.toString())
            }
        }

        @Deprecated("Deprecated")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            // Older overload with no frame information, so any reported error counts as a page
            // failure.
            if (!isLoadingFailed) {
                showLoadFailure(failingUrl)
            }
        }

        /**
         * Records the failing address for retry, cancels the queued injection, hides the indicator
         * and the page, then shows the error layout.
         */
        fun showLoadFailure(url: String?) {
            isLoadingFailed = true
            failedUrl = url
            handler.removeCallbacksAndMessages(null)
            hideLoading()
            // INVISIBLE rather than GONE keeps the WebView's size in the layout.
            webView.visibility = View.INVISIBLE
            showErrorWithAnimation()
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            showLoading()
            // While the error layout is visible, a new page start does not clear the flag, so that
            // load's finish keeps the error shown; retry, home, refresh and a navigation override
            // clear it instead.
            if (layoutError.visibility != View.VISIBLE) {
                isLoadingFailed = false
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Hides the indicator and fades out a visible error layout only when the load did not
            // fail; this is how retry and home remove the error view once their load finishes.
            if (!isLoadingFailed) {
                hideLoading()
                if (layoutError.visibility == View.VISIBLE) {
                    layoutError.fadeOut()
                }
            }

            // The blocklist script is queued 200 ms after every finish, failed or not;
            // showLoadFailure drops it if it is still waiting.
            handler.postDelayed({
                injectBlocklistScript(url)
            }, 200)

            // Installs, once per document, a capture-phase focus listener that scrolls a focused
            // input, textarea or editable element to the centre after 300 ms; the window flag
            // stops repeat installs when a page finishes more than once.
            view?.evaluateJavascript("""
                (function() {
                    if (window.__scroll_injected) return;
                    window.__scroll_injected = true;
                    document.addEventListener('focus', function(e) {
                        if (e.target.tagName === 'INPUT' || e.target.tagName === 'TEXTAREA' || e.target.contentEditable === 'true') {
                            setTimeout(function() {
                                e.target.scrollIntoView({behavior: 'smooth', block: 'center'});
                            }, 300);
                        }
                    }, true);
                })();
            """.trimIndent(), null)
        }
    }

    /**
     * Shows the indicator and restarts its colour cycle; every path that begins a load calls it.
     */
    private fun showLoading() {
        loadingIndicator.visibility = View.VISIBLE
        startColorAnimation()
    }

    private fun hideLoading() {
        loadingIndicator.visibility = View.GONE
        colorAnimator?.cancel()
    }

    private fun startColorAnimation() {
        // Cancelling first leaves only one animator updating the indicator after repeated calls.
        colorAnimator?.cancel()
        // The first colour is repeated at the end so each repeat starts where the last one ended,
        // without a jump.
        val colors = intArrayOf(
            Color.parseColor("#FF6B9C"),
            Color.parseColor("#FF8C69"),
            Color.parseColor("#FFB347"),
            Color.parseColor("#69D2E7"),
            Color.parseColor("#A18CD1"),
            Color.parseColor("#FF6B9C")
        )

        // Cycles through the colours every 2000 ms and repeats until hideLoading, onDestroyView or
        // the next call cancels it.
        colorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), *colors.toTypedArray()).apply {
            duration = 2000
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { animator ->
                val color = animator.animatedValue as Int
                // SRC_IN tints the spinner drawable with the current interpolated colour.
                loadingIndicator.indeterminateDrawable.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)
            }
            start()
        }
    }

    private fun View.fadeIn(duration: Long = 300, endAction: (() -> Unit)? = null) {
        animate()
            .alpha(1f)
            .setDuration(duration)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction(endAction?.let { Runnable { it() } })
            .start()
        visibility = View.VISIBLE
    }

    /**
     * Visibility becomes GONE only when the 300 ms fade ends, so until then the view stays in the
     * layout.
     */
    private fun View.fadeOut(duration: Long = 300, endAction: (() -> Unit)? = null) {
        animate()
            .alpha(0f)
            .setDuration(duration)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                visibility = View.GONE
                endAction?.invoke()
            }
            .start()
    }

    /**
     * Resets alpha and translation so a layout left at alpha 0 by an earlier fadeOut becomes fully
     * visible again.
     */
    private fun showErrorWithAnimation() {
        layoutError.alpha = 1f
        layoutError.translationY = 0f
        layoutError.visibility = View.VISIBLE
    }

    /**
     * Reloads the current page and brings back the WebView that a failure made invisible; the
     * error layout stays until onPageFinished fades it out.
     */
    fun refresh() {
        isLoadingFailed = false
        showLoading()
        webView.visibility = View.VISIBLE
        webView.alpha = 1f
        webView.reload()
    }

    fun canGoBack(): Boolean = webView.canGoBack()

    fun goBack() {
        webView.goBack()
    }

    /**
     * Returns null instead of throwing if reading the URL fails.
     */
    fun getCurrentUrl(): String? {
        return try {
            webView.url
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Loads any address in this tab and starts fading out the error layout at once, instead of
     * waiting for onPageFinished.
     */
    fun loadExternalUrl(url: String) {
        isLoadingFailed = false
        showLoading()
        layoutError.fadeOut()
        webView.visibility = View.VISIBLE
        webView.alpha = 1f
        webView.loadUrl(url)
    }

    fun onRetryClicked(v: View) {
        // Reloads the address that failed; with no recorded failure the click does nothing.
        failedUrl?.let {
            isLoadingFailed = false
            showLoading()
            webView.visibility = View.VISIBLE
            webView.alpha = 1f
            webView.loadUrl(it)
        }
    }

    fun onGoHomeClicked(v: View) {
        // Forgets the failed address and loads getUrl, so a later retry click does nothing until
        // another failure.
        failedUrl = null
        isLoadingFailed = false
        showLoading()
        webView.visibility = View.VISIBLE
        webView.alpha = 1f
        webView.loadUrl(getUrl())
    }

    /** Back to the tab's own page, clearing a failure the same way the error page's Go home does. */
    fun reset() = onGoHomeClicked(webView)

    /**
     * Builds a CSS hiding script from the enabled user rules whose host part occurs in the page's
     * host, then injects it. It returns without injecting when the block list is missing or
     * unreadable, the user filter is off, the allowlist turns this host off, or no rule matches.
     */
    private fun injectBlocklistScript(currentUrl: String?) {
        val blockList = try { AppConfig.blockList } catch (_: Exception) { null }
            ?: return

        if (!blockList.filters.userFilter.enabled) return

        // A null or unparsable address gives an empty host.
        val currentHost = try {
            Uri.parse(currentUrl)?.host ?: ""
        } catch (_: Exception) {
            ""
        }

        val allowlist = AppConfig.blockList?.filters?.allowlist
        if (allowlist?.enabled == true) {
            val isAllowed = allowlist.domains.any { currentHost.contains(it) || currentHost == it }
            val isInverted = allowlist.invertedDomains.any { currentHost.contains(it) || currentHost == it }

            // Normal mode skips hosts found on the allowlist. Inverted mode skips every host found
            // in neither list, so injection runs only for hosts in domains or invertedDomains.
            val shouldDisable = if (allowlist.inverted) {
                !isAllowed && !isInverted
            } else {
                isAllowed
            }

            if (shouldDisable) {
                return
            }
        }

        val userBlockList = AppConfig.blockList
        val userRules = if (userBlockList != null && userBlockList.filters.userFilter.enabled) {
            // Rules listed in disabledRules are dropped; the comparison is on the whole rule
            // string.
            val disabledSet = userBlockList.filters.userFilter.disabledRules.toSet()
            userBlockList.filters.userFilter.rules
                .filter { rule -> rule !in disabledSet }
        } else {
            emptyList()
        }

        if (userRules.isEmpty()) return

        // The host part is the text before the first "##", so "example.com##.ad" gives
        // "example.com". A rule starting with "##" has an empty host part, which every host
        // contains, so it applies everywhere.
        val matchedRules = userRules.filter { rule ->
            val parts = rule.substringBefore("##").substringBefore("###")
            currentHost.contains(parts) || currentHost == parts
        }

        if (matchedRules.isEmpty()) return

        // The selector is the text after the first "##": "example.com###banner" gives "#banner",
        // an id selector, because no "###" is left for the second step. A rule with no "##" is
        // used whole as both host part and selector.
        val cssSelectors = matchedRules.map { rule ->
            val selector = rule.substringAfter("##").substringAfter("###")
            // Single quotes are backslash-escaped because each selector sits inside a
            // single-quoted JavaScript string, so [title='x'] becomes '[title=\'x\']' in the
            // array.
            selector.replace("'", "\\'")
        }.map { "'" + it + "'" }.joinToString(",")

        // Adds one style element hiding every selector, hides matching elements already present,
        // and watches added nodes. The window flag limits this to one run per document, and a
        // selector that throws in querySelectorAll or matches is skipped.
        val js = """
            (function() {
                if (window.__blocklist_injected) return;
                window.__blocklist_injected = true;
                
                var selectors = [${cssSelectors}];
                var style = document.createElement('style');
                style.id = '__app_blocklist_style';
                style.innerHTML = selectors.map(function(s) {
                    return s + ' { display: none !important; visibility: hidden !important; opacity: 0 !important; height: 0 !important; overflow: hidden !important; pointer-events: none !important; }';
                }).join('\n');
                document.head.appendChild(style);
                
                selectors.forEach(function(sel) {
                    try {
                        var elements = document.querySelectorAll(sel);
                        elements.forEach(function(el) {
                            el.style.display = 'none';
                            el.style.visibility = 'hidden';
                            el.style.opacity = '0';
                            el.style.height = '0';
                            el.style.overflow = 'hidden';
                            el.style.pointerEvents = 'none';
                        });
                    } catch(e) {}
                });
                
                var observer = new MutationObserver(function(mutations) {
                    mutations.forEach(function(mutation) {
                        mutation.addedNodes.forEach(function(node) {
                            if (node.nodeType === 1) {
                                selectors.forEach(function(sel) {
                                    try {
                                        if (node.matches && node.matches(sel)) {
                                            node.style.display = 'none';
                                            node.style.visibility = 'hidden';
                                            node.style.opacity = '0';
                                            node.style.height = '0';
                                        }
                                    } catch(e) {}
                                });
                            }
                        });
                    });
                });
                observer.observe(document.body, { childList: true, subtree: true });
            })();
        """.trimIndent()

        webView.evaluateJavascript(js, null)
    }

    private fun showQQAuthInOverlay(url: String) {
        (activity as? MainActivity)?.showExternalWebView(url)
    }

    private fun showLaunchConfirmDialog(url: String, intent: Intent) {
        // Runs on the UI thread through the activity; with no activity attached, no dialog is
        // shown.
        activity?.runOnUiThread {
            confirmLaunch(intent)
        }
    }

    /**
     * Shows a dimmed dialog with a transparent background asking whether to open the app that
     * handles the intent; only the confirm button starts the intent.
     */
    fun confirmLaunch(intent: Intent) {
        val ctx = requireContext()
        val dialog = Dialog(ctx, R.style.ModernGlassDialog)
        dialog.setContentView(R.layout.dialog_modern_confirm)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            // The dialog is 88% of the screen width; 1080px gives (1080 * 0.88).toInt() = 950.
            val width = (resources.displayMetrics.widthPixels * 0.88).toInt()
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Blur behind the dialog is requested only on API 31 and later, where FLAG_BLUR_BEHIND
            // and blurBehindRadius take effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                window.attributes = window.attributes.apply {
                    flags = flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                    blurBehindRadius = 20
                }
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.4f)
        }

        val appName = try {
            // The label of the activity the intent resolves to names the app; if none resolves or
            // the lookup throws, a fixed label is used.
            ctx.packageManager.resolveActivity(intent, 0)?.loadLabel(ctx.packageManager)?.toString() ?: "外部应用"
        } catch (_: Exception) { "外部应用" }

        dialog.findViewById<TextView>(R.id.dialog_title)?.text = "打开外部应用"
        dialog.findViewById<TextView>(R.id.dialog_message)?.text = "该网页需要打开「${appName}」\n\n是否允许？"
        dialog.findViewById<TextView>(R.id.dialog_cancel)?.text = "取消"
        // Cancel and tapping outside only dismiss the dialog without starting the intent.
        dialog.findViewById<View>(R.id.dialog_cancel)?.setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<TextView>(R.id.dialog_confirm)?.text = "允许"
        // If startActivity throws, for instance when no app can handle the intent, a short toast
        // is shown instead.
        dialog.findViewById<View>(R.id.dialog_confirm)?.setOnClickListener {
            dialog.dismiss()
            try {
                ctx.startActivity(intent)
            } catch (_: Exception) {
                Toast.makeText(ctx, "设备中没有找到相关软件", Toast.LENGTH_SHORT).show()
            }
        }
        dialog.show()
    }

    inner class JavaScriptInterface {

        @JavascriptInterface
        fun getPlatform(): String {
            return "Android"
        }

        @JavascriptInterface
        fun getVersion(): String {
            return "1.0"
        }

        @JavascriptInterface
        fun showToast(message: String) {
            // Moves to the UI thread before showing the toast, and does nothing when the fragment
            // has no activity.
            activity?.runOnUiThread {
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
