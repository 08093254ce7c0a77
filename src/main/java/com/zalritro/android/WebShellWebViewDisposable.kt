/*
 * Destroys the current WebView and clears the shared reference when the Compose effect is
 * disposed, so the destroyed view is not reused.
 */
package com.zalritro.android

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class WebShellWebViewDisposable(
    private val webView: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        webView.value?.destroy()
        webView.value = null
    }
}
