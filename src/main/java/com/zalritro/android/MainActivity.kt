/*
 * Hosts a Compose-rendered web shell and links it to native Android features: a stored session
 * token, auth deep links, WeChat login callbacks, camera access for web pages and the system file
 * picker. Token and navigation URL sit in Compose state, so changes made in onCreate, onNewIntent
 * or the WebShell callbacks are passed back into WebShell on recomposition. Camera and file
 * requests from the web layer are held in single pending fields. onRequestPermissionsResult or
 * onActivityResult completes them, matched by the companion request codes. Only one pending
 * request of each kind is kept, and a newer one ends the older one.
 */
package com.zalritro.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.zalritro.android.ui.theme.Old6Theme
import com.zalritro.android.update.NativeAppUpdateBridge
import com.zalritro.android.update.OLD6_APP_UPDATE_REQUEST_CODE
import com.zalritro.android.wechat.buildWechatCallbackWebUrl
import com.zalritro.android.wechat.buildWechatFallbackErrorUrl
import com.zalritro.android.wechat.consumeWechatCallbackPayload
import java.util.Locale

class MainActivity : ComponentActivity() {
    /**
     * Public and nullable so other code can attach the update bridge; onActivityResult forwards
     * update results only while it is set.
     */
    var appUpdateBridgeRef: NativeAppUpdateBridge? = null
    /**
     * Seeded from SharedPreferences in onCreate, so WebShell receives the stored token on its
     * first composition.
     */
    private var sessionTokenState by mutableStateOf<String?>(null)
    /**
     * Raised only by handleDeepLink and lowered by WebShell's onTokenInjected callback or on
     * logout; passed to WebShell as forceInjectToken.
     */
    private var forceTokenCookieWrite by mutableStateOf(false)
    /**
     * One-shot URL handed to WebShell; reset to null in onExternalNavigationConsumed so each value
     * is delivered once.
     */
    private var pendingWebNavigationUrlState by mutableStateOf<String?>(null)
    /**
     * Plain fields rather than Compose state, because only activity callbacks read them.
     */
    private var pendingWebPermissionRequest: PermissionRequest? = null
    private var pendingFileChooserCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("Old6Build", "versionName=version 1.34 versionCode=34 buildTime=2026-09-08T08:46:27.425902370Z")

        // Loaded before the intent handlers run, so a token from a launch deep link overwrites the
        // stored one rather than the reverse.
        sessionTokenState = loadSessionToken()
        handleDeepLink(intent)
        handleWechatCallbackIntent(intent)

        // The status bar gets a fixed dark color in the web experience. Status bar icons stay
        // light, and navigation bar icons switch to the dark variant only in that mode.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        val shellBackgroundColor = old6ShellBackgroundColor()
        val webExperience = old6IsWebExperience()
        window.decorView.setBackgroundColor(shellBackgroundColor)
        window.statusBarColor = if (webExperience) Color.rgb(5, 7, 10) else shellBackgroundColor
        window.navigationBarColor = shellBackgroundColor
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = webExperience
        }

        WebView.setWebContentsDebuggingEnabled(false)

        setContent {
            Old6Theme(false) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = old6ShellBackgroundComposeColor()
                ) {
                    WebShell(
                        sessionToken = sessionTokenState,
                        forceInjectToken = forceTokenCookieWrite,
                        onTokenInjected = { forceTokenCookieWrite = false },
                        externalNavigationUrl = pendingWebNavigationUrlState,
                        onExternalNavigationConsumed = { pendingWebNavigationUrlState = null },
                        onSessionTokenUpdated = { token ->
                            val trimmedToken = token.trim()
                            if (trimmedToken.isBlank()) {
                                clearSessionToken()
                                clearWebAuthCookies()
                                sessionTokenState = null
                                forceTokenCookieWrite = false
                            } else {
                                saveSessionToken(trimmedToken)
                                sessionTokenState = trimmedToken
                            }
                        },
                        onSessionCookieDetected = { refreshedToken ->
                            if (refreshedToken.isNotBlank() && refreshedToken != sessionTokenState) {
                                saveSessionToken(refreshedToken)
                                sessionTokenState = refreshedToken
                            }
                        }
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of intent see it, then runs the same handlers as
        // onCreate.
        setIntent(intent)
        handleDeepLink(intent)
        handleWechatCallbackIntent(intent)
    }

    @Deprecated("Google Play update flow result callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The file chooser is checked first and always returns here. The callback must receive
        // exactly one value, and null on cancel or failure ends the web page's pending picker.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            val callback = pendingFileChooserCallback
            pendingFileChooserCallback = null
            // Own extraction is tried first; parseResult is only the fallback when it finds no
            // URI.
            val uris: Array<Uri>? = if (resultCode == RESULT_OK) {
                extractFileChooserUris(data)
                    ?: WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            } else {
                null
            }
            Log.i("Old6FileChooser", "resultCode=$resultCode uriCount=${uris?.size ?: 0}")
            callback?.onReceiveValue(uris)
            return
        }
        // Update results are consumed only when the bridge reports it handled them; otherwise they
        // fall through to super.
        if (requestCode == OLD6_APP_UPDATE_REQUEST_CODE && appUpdateBridgeRef?.onActivityResult(requestCode, resultCode) == true) {
            return
        }
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            val request = pendingWebPermissionRequest
            pendingWebPermissionRequest = null
            // An empty grantResults, as for an interrupted request, counts as denied.
            val granted = grantResults.isNotEmpty() &&
                grantResults.all { result -> result == PackageManager.PERMISSION_GRANTED }
            if (granted) {
                // Grants video capture only, e.g. a request for audio and video is granted just
                // video. A request with no video resource is denied.
                val videoResources = request?.resources
                    ?.filter { it == PermissionRequest.RESOURCE_VIDEO_CAPTURE }
                    ?.toTypedArray()
                    ?: emptyArray()
                if (request != null && videoResources.isNotEmpty()) {
                    request.grant(videoResources)
                } else {
                    request?.deny()
                }
            } else {
                request?.deny()
            }
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "old6webapp" || uri.host != "auth-complete") return

        val token = uri.getQueryParameter("token")
        if (token.isNullOrBlank()) return

        // 将 token 持久化并触发 WebView 写入 cookie。
        saveSessionToken(token)
        sessionTokenState = token
        forceTokenCookieWrite = true
    }

    /**
     * Does nothing unless consumeWechatCallbackPayload yields a payload. The result becomes the
     * pending navigation for WebShell.
     */
    private fun handleWechatCallbackIntent(intent: Intent?) {
        val payload = consumeWechatCallbackPayload(intent) ?: return
        // trimEnd keeps the base without a trailing slash before paths are appended.
        val backendBaseUrl = "https://www.app.example".trimEnd('/')
        // When no callback URL can be built, an error page in the current locale is used, with the
        // payload's message or a fixed fallback text.
        val callbackUrl = buildWechatCallbackWebUrl(backendBaseUrl, payload)
            ?: buildWechatFallbackErrorUrl(
                baseUrl = backendBaseUrl,
                locale = old6Locale().pathSegment,
                errorMessage = payload.errorMessage ?: "微信登录失败，请稍后重试。"
            )
        pendingWebNavigationUrlState = callbackUrl
    }

    /**
     * Token storage uses one private preferences file and key shared by load, save and clear.
     */
    private fun loadSessionToken(): String? {
        val prefs = getSharedPreferences("old6_auth", MODE_PRIVATE)
        return prefs.getString("clerk_session_token", null)
    }

    fun saveSessionToken(token: String) {
        val prefs = getSharedPreferences("old6_auth", MODE_PRIVATE)
        // apply writes asynchronously; the in-memory state is updated separately by the callers.
        prefs.edit().putString("clerk_session_token", token).apply()
    }

    fun clearSessionToken() {
        val prefs = getSharedPreferences("old6_auth", MODE_PRIVATE)
        prefs.edit().remove("clerk_session_token").apply()
    }

    /**
     * Removes every cookie, not just auth ones; flush pushes the removal to persistent storage.
     */
    fun clearWebAuthCookies() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    private fun requestNotificationPermission() {
        // Notification permission exists only from Android 13. Its request code 1001 is not
        // matched in onRequestPermissionsResult, so the result goes to super.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        if (!granted) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                1001
            )
        }
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns true only when the grant happens at once. False covers both denial and a pending
     * system prompt.
     */
    fun ensureWebCameraPermission(request: PermissionRequest): Boolean {
        val requestedVideoResources = request.resources
            .filter { it == PermissionRequest.RESOURCE_VIDEO_CAPTURE }
            .toTypedArray()

        if (requestedVideoResources.isEmpty()) {
            request.deny()
            return false
        }

        if (hasCameraPermission()) {
            request.grant(requestedVideoResources)
            return true
        }

        // Any older pending request is denied before being replaced, so it is not left unanswered.
        pendingWebPermissionRequest?.deny()
        pendingWebPermissionRequest = request
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            CAMERA_PERMISSION_REQUEST_CODE
        )
        return false
    }

    /**
     * Clears only a matching request, so a cancel for an older request leaves a newer pending one
     * in place.
     */
    fun clearPendingWebPermissionRequest(request: PermissionRequest?) {
        if (pendingWebPermissionRequest == request) {
            pendingWebPermissionRequest = null
        }
    }

    /**
     * Looks for URIs in this order: clipData (multi-select), data, an EXTRA_STREAM list, then a
     * single EXTRA_STREAM.
     */
    private fun extractFileChooserUris(data: Intent?): Array<Uri>? {
        if (data == null) return null

        val clipData = data.clipData
        if (clipData != null && clipData.itemCount > 0) {
            val allUris = buildList {
                for (index in 0 until clipData.itemCount) {
                    clipData.getItemAt(index)?.uri?.let(::add)
                }
            }
            if (allUris.isNotEmpty()) {
                return allUris.toTypedArray()
            }
        }

        data.data?.let { uri -> return arrayOf(uri) }

        @Suppress("DEPRECATION")
        val sharedUris = data.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        if (!sharedUris.isNullOrEmpty()) {
            // If every list entry is null this returns null without checking the single-URI extra.
            return sharedUris.filterNotNull().toTypedArray().takeIf { it.isNotEmpty() }
        }

        @Suppress("DEPRECATION")
        val singleSharedUri = data.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        if (singleSharedUri != null) {
            return arrayOf(singleSharedUri)
        }

        return null
    }

    private fun normalizeFileChooserAcceptTypes(fileChooserParams: WebChromeClient.FileChooserParams?): Array<String> {
        val rawAcceptTypes = fileChooserParams?.acceptTypes
            ?.flatMap { value -> value.split(",") }
            ?.map { value -> value.trim().lowercase(Locale.US) }
            ?.filter { value -> value.isNotBlank() }
            .orEmpty()

        val normalized = rawAcceptTypes.mapNotNull { value ->
            when (value) {
                "*/*", "*" -> "*/*"
                ".jpg", ".jpeg" -> "image/jpeg"
                "image/jpg" -> "image/jpeg"
                ".png" -> "image/png"
                ".webp" -> "image/webp"
                ".gif" -> "image/gif"
                ".avif" -> "image/avif"
                ".heic" -> "image/heic"
                ".heif" -> "image/heif"
                else -> if (value.startsWith("image/")) value else null
            }
        }.distinct()

        return if (normalized.isEmpty()) {
            arrayOf("*/*")
        } else {
            normalized.toTypedArray()
        }
    }

    private fun buildFileChooserIntent(fileChooserParams: WebChromeClient.FileChooserParams?): Intent {
        val normalizedTypes = normalizeFileChooserAcceptTypes(fileChooserParams)
        val allowMultiple = fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        val hasLimitedCustomTypes = normalizedTypes.none { type -> type == "*/*" }
        val allImageTypes = normalizedTypes.all { type -> type.startsWith("image/") }

        return Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            type = when {
                normalizedTypes.contains("*/*") -> "*/*"
                normalizedTypes.size == 1 -> normalizedTypes.first()
                allImageTypes -> "image/*"
                else -> "*/*"
            }
            if (hasLimitedCustomTypes && normalizedTypes.size > 1) {
                putExtra(Intent.EXTRA_MIME_TYPES, normalizedTypes)
            }
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        }
    }

    /**
     * Returns true once the picker is launched. A null callback returns false, and a launch
     * failure returns false after the callback gets null.
     */
    fun openFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        if (filePathCallback == null) return false

        // An earlier unanswered callback is cancelled with null before the new one is stored.
        pendingFileChooserCallback?.onReceiveValue(null)
        pendingFileChooserCallback = filePathCallback

        val intent = buildFileChooserIntent(fileChooserParams)
        val chooserIntent = Intent.createChooser(intent, "Select file")

        return try {
            @Suppress("DEPRECATION")
            startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE)
            true
        } catch (_: Exception) {
            pendingFileChooserCallback?.onReceiveValue(null)
            pendingFileChooserCallback = null
            false
        }
    }

    companion object {
        /**
         * Distinct from the 1001 used for notifications, so each result reaches the right branch.
         */
        private const val CAMERA_PERMISSION_REQUEST_CODE = 1002
        private const val FILE_CHOOSER_REQUEST_CODE = 1003
    }
}
