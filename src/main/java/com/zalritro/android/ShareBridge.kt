/*
 * Handles calls from the web page's JavaScript: sharing text through the system chooser,
 * downloading by URL or from a base64 data URL, forwarding a session token, and answering queries
 * for app info and the top safe-area inset. Labels and messages come from activity.old6UiText();
 * URL downloads go to enqueueDownload and decoded bytes go to saveBytes. Methods marked
 * @JavascriptInterface run on a WebView background thread, so the token callback is posted to the
 * UI thread.
 */
package com.zalritro.android

import android.content.Intent
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import kotlin.math.ceil

import org.json.JSONObject

/** JavaScript interface exposed to the web shell. */
class ShareBridge(
    private val activity: ComponentActivity,
    private val onSessionTokenUpdated: (String) -> Unit,
    private val webViewProvider: () -> WebView?,
) {
    @JavascriptInterface
    fun share(title: String?, text: String?, url: String?) {
        val ui = activity.old6UiText()
        // Joins the non-null parts with a space: text "Hi" with url null gives "Hi", while both
        // null give an empty string and nothing is shared.
        val message =
            listOfNotNull(text, url)
                .joinToString(" ")
                .trim()
        if (message.isBlank()) return
        val send =
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, title ?: "")
                putExtra(Intent.EXTRA_TEXT, message)
            }
        activity.startActivity(Intent.createChooser(send, ui.shareLabel))
    }

    @JavascriptInterface
    fun download(url: String?, filename: String?, mimeType: String?) {
        if (url.isNullOrBlank()) return
        Log.i("Old6Download", "bridge download url=$url name=$filename mime=$mimeType")
        enqueueDownload(activity, url, filename, mimeType, null)
    }

    @JavascriptInterface
    fun downloadBase64(dataUrl: String?, filename: String?, mimeType: String?) {
        if (dataUrl.isNullOrBlank()) return
        Log.i("Old6Download", "bridge downloadBase64 name=$filename mime=$mimeType")
        try {
            val comma = dataUrl.indexOf(',')
            // A string with no comma has no payload and is dropped silently.
            if (comma < 0) return
            val meta = dataUrl.substring(0, comma)
            val raw = dataUrl.substring(comma + 1)
            // The data URL's own MIME type takes precedence over the one passed in.
            val mime =
                when {
                    // For meta "data:image/png;base64" this yields "image/png"; without ";base64"
                    // the payload is still decoded as base64.
                    meta.startsWith("data:") && meta.contains(";base64") ->
                        meta.removePrefix("data:").substringBefore(";base64")
                    else -> mimeType ?: "application/octet-stream"
                }
            val bytes = Base64.decode(raw, Base64.DEFAULT)
            // A missing or blank filename becomes download- followed by the current epoch
            // milliseconds.
            val name = filename?.takeIf { it.isNotBlank() } ?: "download-${System.currentTimeMillis()}"
            saveBytes(activity, bytes, name, mime)
        } catch (_: Exception) {
            Toast.makeText(activity, activity.old6UiText().downloadFailed, Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun onUnreadCountChanged(@Suppress("UNUSED_PARAMETER") unreadCount: Int) {}

    @JavascriptInterface
    fun setSessionToken(token: String?) {
        // Null becomes an empty string, so the callback always receives a trimmed, non-null value.
        val normalized = token?.trim().orEmpty()
        activity.runOnUiThread { onSessionTokenUpdated(normalized) }
    }

    @JavascriptInterface
    fun getAppInfo(): String =
        JSONObject()
            .apply {
                put("platform", "android")
                put("versionName", "version 1.34")
                put("versionCode", BuildConfig.VERSION_CODE)
                put("buildTime", "2026-09-08T08:46:27.425902370Z")
            }
            .toString()

    @JavascriptInterface
    fun getSafeAreaTop(): Int {
        val webView = webViewProvider() ?: return 0
        val rootInsets =
            ViewCompat.getRootWindowInsets(activity.window.decorView)
                ?.getInsets(WindowInsetsCompat.Type.statusBars())
        val statusTopPx = rootInsets?.top ?: 0
        if (statusTopPx <= 0) return 0

        val location = IntArray(2)
        webView.getLocationOnScreen(location)
        val overlapPx = (statusTopPx - location[1]).coerceAtLeast(0)
        val density = webView.resources.displayMetrics.density.coerceAtLeast(1f)
        return ceil(overlapPx / density).toInt()
    }
}
