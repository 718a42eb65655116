/*
 * Decides which navigations stay in the WebView and drives the fragment's loading UI through its
 * shared fields and mainHandler. Page start resets progress and hides the WebView, page finish
 * fades the bar out and the WebView in, and a main-frame error switches to the error layout. After
 * each finished page it injects two scripts, each guarded by a window flag so it runs once per
 * document. One scrolls focused inputs to the middle of the view after 300 ms. The other replaces
 * requestFullscreen with a call to the "Android" bridge and a rejected promise.
 */
package com.ralteto.blog

import android.graphics.Bitmap
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

// ==========================================================================
//  ExternalWebViewClient — navigation & error handling
// ==========================================================================

class ExternalWebViewClient(private val fragment: ExternalWebViewFragment) : WebViewClient() {

    /**
     * Older-API overload; it keeps the same logic as the request-based overload below.
     */
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Every navigation clears the failure flag so the new page's progress and finish callbacks
        // are not suppressed.
        fragment.loadFailed = false
        if (url == null) return false
        // Leaving a QQ auth page: let the WebView follow the redirect
        if (!url.contains("graph.qq.com") &&
            fragment.webView.url?.contains("graph.qq.com") == true
        ) {
            // Leaving a graph.qq.com page for any other URL stays in the WebView, even for
            // non-http schemes. It also marks the next onPageFinished to flush cookies and reload.
            fragment.qqAuthRedirect = true
            return false
        }
        // Let external schemes (tel:, mailto:, etc.) open in system handler
        return ExternalWebViewFragment.openExternalUrl(fragment, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        fragment.loadFailed = false
        // A request without a URL is left to the WebView.
        val url = request?.url?.toString() ?: return false
        // Leaving a QQ auth page: let the WebView follow the redirect
        if (!url.contains("graph.qq.com") &&
            fragment.webView.url?.contains("graph.qq.com") == true
        ) {
            fragment.qqAuthRedirect = true
            return false
        }
        // Let external schemes (tel:, mailto:, etc.) open in system handler
        return ExternalWebViewFragment.openExternalUrl(fragment, url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        val f = fragment
        // Update title from page content
        view?.title?.let { title -> f.tvTitle.text = title }

        // QQ auth redirect: ensure cookies are flushed before reloading
        if (f.qqAuthRedirect) {
            // Clearing the flag here means only the first page finished after leaving an auth page
            // reloads. Returning early also skips both script injections for that page.
            f.qqAuthRedirect = false
            CookieManager.getInstance().flush()
            // The reload waits 300 ms and is skipped if the fragment has detached. It is queued on
            // mainHandler, so an onPageStarted in the meantime cancels it.
            f.mainHandler.postDelayed({
                if (f.isAdded) {
                    f.webView.reload()
                }
            }, 300)
            return  // Don't hide progress bar
        }

        // Hide progress bar + show WebView on successful load
        if (!f.loadFailed) {
            // The WebView fades in only when the bar's 300 ms fade-out ends.
            ExternalWebViewFragment.fadeOut(f, f.progressBar) {
                ExternalWebViewFragment.fadeIn(f, f.webView)
            }
            // An error layout left from an earlier failure fades away once a page finishes without
            // failure.
            if (f.layoutError.visibility == View.VISIBLE) {
                ExternalWebViewFragment.fadeOut(f, f.layoutError)
            }
        }

        // Inject JS to handle keyboard scroll (keep input visible when keyboard shows)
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

        // Inject JS to detect fullscreen API blocking (videos, PDFs, etc.)
        view?.evaluateJavascript("""
            (function() {
                if (window.__fullscreen_blocked) return;
                window.__fullscreen_blocked = true;
                Element.prototype.requestFullscreen = function() {
                    window.Android.onFullScreenBlocked();
                    return Promise.reject(new DOMException('Fullscreen not supported', 'NotAllowedError'));
                };
                HTMLVideoElement.prototype.requestFullscreen = function() {
                    window.Android.onFullScreenBlocked();
                    return Promise.reject(new DOMException('Fullscreen not supported', 'NotAllowedError'));
                };
                if (document.documentElement.requestFullscreen) {
                    document.documentElement.requestFullscreen = function() {
                        window.Android.onFullScreenBlocked();
                        return Promise.reject(new DOMException('Fullscreen not supported', 'NotAllowedError'));
                    };
                }
                if (document.body.requestFullscreen) {
                    document.body.requestFullscreen = function() {
                        window.Android.onFullScreenBlocked();
                        return Promise.reject(new DOMException('Fullscreen not supported', 'NotAllowedError'));
                    };
                }
            })();
        """.trimIndent(), null)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        val f = fragment
        // Progress state goes back to 0 so ProgressAnimation starts the new page from an empty
        // bar.
        f.loadFailed = false
        f.displayedProgress = 0
        f.progress = 0
        f.progressBar.progress = 0
        ExternalWebViewFragment.fadeIn(f, f.progressBar)
        // While the error layout is showing, the WebView is left as it is. Otherwise it stays
        // hidden until progress reaches 30 or the page finishes.
        if (f.layoutError.visibility != View.VISIBLE) {
            f.webView.visibility = View.INVISIBLE
            f.webView.alpha = 0f
        }
        // Timeout: if still loading after 3 seconds, progress bar should be visible
        f.mainHandler.removeCallbacksAndMessages(null)
        // The call above dropped every pending handler task, including a running progress chain
        // and a queued auth reload. After 3 s, a bar still under half opacity, such as one at
        // alpha 0.2, fades back in unless the load failed.
        f.mainHandler.postDelayed({
            if (!f.loadFailed && f.progressBar.alpha < 0.5f) {
                ExternalWebViewFragment.fadeIn(f, f.progressBar)
            }
        }, 3000)
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        val f = fragment
        // The flag stops repeated errors for one load from re-running showError.
        if (!f.loadFailed) {
            showError(failingUrl)
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        val f = fragment
        // Only main-frame failures show the error page; failed images, scripts and other
        // sub-resources are ignored.
        if (request?.isForMainFrame == true && !f.loadFailed) {
            val failingUrl = request.url?.toString()
            showError(failingUrl)
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
        // HTTP errors (4xx/5xx) are not treated as page errors — only network failures are.
    }

    private fun showError(failingUrl: String?) {
        val f = fragment
        f.loadFailed = true
        f.errorUrl = failingUrl
        // Cancelling all handler tasks keeps the progress chain and the 3-second check from
        // bringing the bar back over the error layout.
        f.mainHandler.removeCallbacksAndMessages(null)
        f.webView.visibility = View.INVISIBLE
        f.progressBar.visibility = View.GONE
        f.progressAnimation?.let { f.mainHandler.removeCallbacks(it) }
        // Show error layout directly without animation
        f.layoutError.alpha = 1f
        f.layoutError.translationY = 0f
        f.layoutError.visibility = View.VISIBLE
    }
}
