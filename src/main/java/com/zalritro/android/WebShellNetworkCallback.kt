/*
 * Mirrors connectivity changes into the shared network flag, and retries the current page when a
 * network appears after a main-frame load error.
 */
package com.zalritro.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlin.reflect.KFunction0

internal class WebShellNetworkCallback(
    private val context: Context,
    private val retryCurrentPageState: State<KFunction0<Unit>>,
    private val networkAvailable: MutableState<Boolean>,
    private val mainFrameLoadError: MutableState<Boolean>
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        networkAvailable.value = isNetworkAvailable(context)
        if (networkAvailable.value && mainFrameLoadError.value) {
            retryCurrentPageState.value()
        }
    }

    override fun onLost(network: Network) {
        // Re-queries instead of setting false, so the flag follows what isNetworkAvailable reports
        // after the loss.
        networkAvailable.value = isNetworkAvailable(context)
    }

    override fun onUnavailable() {
        // No network could be found, so the flag is cleared directly.
        networkAvailable.value = false
    }
}
