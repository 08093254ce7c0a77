/*
 * Runnable that loads a fixed URL into whichever WebView is current when it runs, and does nothing
 * if there is none.
 */
package com.zalritro.android

import android.webkit.WebView

import androidx.compose.runtime.MutableState

internal class WebShellLoadUrlRunnable(
    private val targetUrl: String,
    private val webView: MutableState<WebView?>
) : Runnable {
    override fun run() {
        webView.value?.loadUrl(targetUrl)
    }
}
