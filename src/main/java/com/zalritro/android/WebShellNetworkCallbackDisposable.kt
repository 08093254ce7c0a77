/*
 * Unregisters the shared network callback when the Compose effect is disposed.
 */
package com.zalritro.android

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class WebShellNetworkCallbackDisposable(
    private val scope: DisposableEffectScope,
    private val connectivityManager: ConnectivityManager,
    private val callback: WebShellNetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows the exception that unregisterNetworkCallback throws for a callback
        // that is not registered, so disposal does not throw.
        runCatching {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }
}
