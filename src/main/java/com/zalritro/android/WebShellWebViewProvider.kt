/*
 * Returns the current WebView, or null, by reading the shared State on every call.
 */
package com.zalritro.android

import android.webkit.WebView

import androidx.compose.runtime.MutableState

internal class WebShellWebViewProvider(
    private val webView: MutableState<WebView?>
) : () -> WebView? {
    override fun invoke(): WebView? = webView.value
}
