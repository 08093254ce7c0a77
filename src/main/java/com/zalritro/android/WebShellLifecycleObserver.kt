/*
 * Keeps the WebView in step with the host lifecycle. On resume it restarts the view and its
 * timers, refreshes the network flag and notifies the update bridge. If the last main-frame load
 * failed and a connection is now present, it also retries the page. On pause it pauses the view
 * and its timers, and all other events are ignored.
 */
package com.zalritro.android

import android.content.Context
import android.webkit.WebView

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.zalritro.android.update.NativeAppUpdateBridge

import kotlin.reflect.KFunction0

internal class WebShellLifecycleObserver(
    private val context: Context,
    private val appUpdateBridge: NativeAppUpdateBridge,
    private val retryCurrentPageState: State<KFunction0<Unit>>,
    private val webView: MutableState<WebView?>,
    private val networkAvailable: MutableState<Boolean>,
    private val mainFrameLoadError: MutableState<Boolean>
) : LifecycleEventObserver {
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                webView.value?.onResume()
                webView.value?.resumeTimers()
                networkAvailable.value = isNetworkAvailable(context)
                appUpdateBridge.onHostResume()
                if (mainFrameLoadError.value && networkAvailable.value) {
                    // The retry function is read from State at call time, so the latest one
                    // supplied is used.
                    retryCurrentPageState.value()
                }
            }
            Lifecycle.Event.ON_PAUSE -> {
                webView.value?.onPause()
                webView.value?.pauseTimers()
            }
            else -> Unit
        }
    }
}
