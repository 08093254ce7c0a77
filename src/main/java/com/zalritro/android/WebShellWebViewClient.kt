/*
 * Drives the page-loading state shared with Compose. Navigation callbacks record the last
 * requested URL, set or clear the loading, error and progress states, and bump loadSequence on
 * each new load. They also inject bridgeScript at start, commit and finish. A main-frame network
 * error or an HTTP status of 500 or more sets mainFrameLoadError, and while it is set
 * onPageCommitVisible and onPageFinished return early. A renderer crash destroys the WebView and
 * bumps webViewGeneration. On finish, a session token taken from the cookies of baseUrl is handed
 * to onSessionCookieDetected.
 */
package com.zalritro.android

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class WebShellWebViewClient(
    private val bridgeScript: String,
    private val lastRequestedUrl: MutableState<String>,
    private val mainFrameLoadError: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val loadSequence: MutableIntState,
    private val firstPageCompleted: MutableState<Boolean>,
    private val progress: MutableIntState,
    private val context: Context,
    private val postAuthUrl: String,
    private val networkAvailable: MutableState<Boolean>,
    private val webView: MutableState<WebView?>,
    private val webViewGeneration: MutableIntState,
    private val baseUrl: String,
    private val onSessionCookieDetected: (String) -> Unit
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (!url.isNullOrBlank()) {
            lastRequestedUrl.value = url
        }
        // While an error is flagged, a new start does not turn loading back on or count as a new
        // load.
        if (!mainFrameLoadError.value) {
            loading.value = true
            loadSequence.intValue = loadSequence.intValue + 1
        }
        // Injected even when an error is flagged, whereas commit and finish inject the script only
        // when there is no error.
        view?.evaluateJavascript(bridgeScript, null)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        if (mainFrameLoadError.value) return
        firstPageCompleted.value = true
        loading.value = false
        progress.intValue = 0
        view?.let(::injectWebShellPerformanceHints)
        view?.evaluateJavascript(bridgeScript, null)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Subresource failures are ignored; only main-frame errors switch the page into the error
        // state.
        if (request?.isForMainFrame != true) return
        mainFrameLoadError.value = true
        loading.value = false
        progress.intValue = 0
        // A null or blank request URL is replaced by postAuthUrl.
        lastRequestedUrl.value = request.url?.toString().orEmpty().ifBlank { postAuthUrl }
        networkAvailable.value = isNetworkAvailable(context)
        Log.w(
            "Old6WebView",
            "main frame load failed code=${error?.errorCode} desc=${error?.description} url=${lastRequestedUrl.value}"
        )
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request?.isForMainFrame == true) {
            lastRequestedUrl.value = request.url?.toString() ?: lastRequestedUrl.value
        }
        // Returning false lets the WebView load every URL itself; only main-frame URLs are
        // recorded.
        return false
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // A missing response counts as status 0, so only main-frame responses of 500 or more flag
        // an error; a 404 does not.
        if (request?.isForMainFrame == true && (errorResponse?.statusCode ?: 0) >= 500) {
            mainFrameLoadError.value = true
            loading.value = false
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        Log.w(
            "Old6WebView",
            "renderer gone didCrash=${detail?.didCrash()} priority=${detail?.rendererPriorityAtExit()}"
        )
        mainFrameLoadError.value = false
        loading.value = true
        loadSequence.intValue = loadSequence.intValue + 1
        progress.intValue = 0
        view?.destroy()
        webView.value = null
        webViewGeneration.intValue = webViewGeneration.intValue + 1
        // Returning true tells the system the crash was handled, so the app process is not killed.
        // The destroyed view is dropped and webViewGeneration is incremented, so readers of that
        // counter see a new value.
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (mainFrameLoadError.value) return
        firstPageCompleted.value = true
        loading.value = false
        progress.intValue = 0

        // 从Cookie提取session token
        val cookies = CookieManager.getInstance().getCookie(baseUrl) ?: ""
        // Runs on every finished page without an error. A null result from getCookie becomes an
        // empty string before extraction, and the callback fires only for a non-null token.
        val sessionTokenFromCookie = extractSessionCookie(cookies)
        if (sessionTokenFromCookie != null) {
            onSessionCookieDetected(sessionTokenFromCookie)
        }
        view?.evaluateJavascript(
            "console.log('[Old6Bridge] available', !!window.Old6Bridge)",
            null
        )
        view?.let(::injectBlobShim)
        view?.let(::injectWebShellPerformanceHints)
        view?.evaluateJavascript(
            bridgeScript,
            null
        )
    }
}
