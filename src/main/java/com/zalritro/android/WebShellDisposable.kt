/*
 * Serves as the cleanup result for a Compose DisposableEffect, clearing MainActivity's bridge
 * reference before destroying the update bridge.
 */
package com.zalritro.android

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

import com.zalritro.android.update.NativeAppUpdateBridge

class WebShellDisposable(
    private val activity: ComponentActivity,
    private val appUpdateBridge: NativeAppUpdateBridge,
) : DisposableEffectResult {
    override fun dispose() {
        (activity as? MainActivity)?.appUpdateBridgeRef = null
        appUpdateBridge.destroy()
    }
}
