/*
 * Runs a script in the current WebView via post, and rereads the WebView inside the posted block
 * so that one cleared in the meantime is skipped.
 */
package com.zalritro.android

import android.webkit.WebView

import androidx.compose.runtime.MutableState

internal class WebShellBillingScriptRunner(
    private val webView: MutableState<WebView?>
) : (String) -> Unit {
    override fun invoke(script: String) {
        webView.value?.post {
            webView.value?.evaluateJavascript(script, null)
        }
    }
}
