/*
 * Routes WebView chrome events to Compose state and to the hosting activity. Page progress is
 * throttled into a shared int state, and camera permission requests and file choosers are passed
 * to MainActivity. When the activity is some other type, permission requests are denied and file
 * choosers are refused.
 */
package com.zalritro.android

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState

internal class WebShellChromeClient(
    private val progressStep: Int,
    private val progress: MutableIntState,
    private val activity: ComponentActivity
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        val coerced = newProgress.coerceIn(0, 100)
        // Only update on a step back, on completion, or once the step size is reached
        if (coerced < progress.intValue || coerced == 100 || coerced - progress.intValue >= progressStep) {
            // Example with progressStep 10 and a current value of 30: 35 is skipped, 42 is stored,
            // 20 is stored as a step back, and 100 is always stored.
            progress.intValue = coerced
        }
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        request ?: return
        // Switches to the UI thread before handing the request to MainActivity; any other host
        // denies the request.
        activity.runOnUiThread {
            val mainActivity = activity as? MainActivity
            if (mainActivity != null) {
                mainActivity.ensureWebCameraPermission(request)
            } else {
                request.deny()
            }
        }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        super.onPermissionRequestCanceled(request)
        (activity as? MainActivity)?.clearPendingWebPermissionRequest(request)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // Returning false when the host is not MainActivity reports that filePathCallback will not
        // be invoked.
        val mainActivity = activity as? MainActivity ?: return false
        return mainActivity.openFileChooser(filePathCallback, fileChooserParams)
    }
}
