/*
 * Runs a fixed script in whichever WebView the state holds at run time, and does nothing if it
 * holds none.
 */
package com.zalritro.android

import android.webkit.WebView

import androidx.compose.runtime.MutableState

internal class WebShellScriptRunnable(
    private val script: String,
    private val webViewDelegate: MutableState<WebView?>,
) : Runnable {
    override fun run() {
        webViewDelegate.value?.evaluateJavascript(script, null)
    }
}
