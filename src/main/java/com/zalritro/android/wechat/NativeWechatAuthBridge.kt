/*
 * Connects a WebView page to the WeChat Android SDK for native sign-in and carries the SDK's
 * answer back to the web app. The page calls wechatLogin, which on an IO thread checks setup and
 * app installation, fetches a state from the server's prepare endpoint and sends an SDK auth
 * request with it. The outcome, success or a mapped error code, goes back to the page through the
 * evaluateJavascript callback. The SDK answer travels as Intent extras: createMainActivityIntent
 * writes them, consumeWechatCallbackPayload reads them, and buildWechatCallbackWebUrl turns them
 * into the server callback URL.
 */
package com.zalritro.android.wechat

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.zalritro.android.MainActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Action name stamped on every login result, whether it succeeded or failed.
 */
private const val ACTION_WECHAT_LOGIN = "wechat_login"
/**
 * Error codes placed in the code field of a failed result.
 */
private const val CODE_WECHAT_CALLBACK_FAILED = "WECHAT_CALLBACK_FAILED"
private const val CODE_WECHAT_CANCELLED = "WECHAT_AUTH_CANCELLED"
private const val CODE_WECHAT_DENIED = "WECHAT_AUTH_DENIED"
private const val CODE_WECHAT_NOT_CONFIGURED = "WECHAT_NOT_CONFIGURED"
private const val CODE_WECHAT_NOT_INSTALLED = "WECHAT_NOT_INSTALLED"
private const val CODE_WECHAT_PREPARE_FAILED = "WECHAT_PREPARE_FAILED"
private const val CODE_WECHAT_REQUEST_FAILED = "WECHAT_REQUEST_FAILED"
/**
 * Extra keys shared by createMainActivityIntent, which writes them, and
 * consumeWechatCallbackPayload, which reads them, so changing one side alone breaks the hand-off.
 */
private const val EXTRA_WECHAT_CODE = "old6.wechat.code"
private const val EXTRA_WECHAT_ERROR_CODE = "old6.wechat.error_code"
private const val EXTRA_WECHAT_ERROR_MESSAGE = "old6.wechat.error_message"
private const val EXTRA_WECHAT_STATE = "old6.wechat.state"

class NativeWechatAuthBridge(
    private val activity: ComponentActivity,
    private val evaluateJavascript: (String) -> Unit,
) {
    private val gson = Gson()
    /**
     * A single client serves every prepare call, so OkHttp can pool connections across logins.
     */
    private val httpClient = OkHttpClient.Builder().build()

    /**
     * Builds a fresh SDK handle on each call. When createWechatApi gives null, runtime() still
     * works and reports the app as not installed.
     */
    @JavascriptInterface
    fun getWechatRuntime(): String {
        return gson.toJson(activity.createWechatApi().runtime())
    }

    @JavascriptInterface
    fun wechatLogin(
        requestId: String?,
        payloadJson: String?,
    ) {
        // A missing or blank id is replaced by wechat_ followed by the current epoch milliseconds,
        // so the page still receives a result carrying an id.
        val resolvedRequestId = requestId?.trim().takeUnless { it.isNullOrBlank() }
            ?: "wechat_${System.currentTimeMillis()}"
        // The work runs in the activity's lifecycleScope, so it is cancelled if the activity is
        // destroyed, and then no result is posted.
        activity.lifecycleScope.launch {
            val result = try {
                wechatLoginInternal(resolvedRequestId, payloadJson)
            } catch (error: Throwable) {
                failureResult(
                    requestId = resolvedRequestId,
                    runtime = activity.createWechatApi().runtime(),
                    error = error,
                )
            }
            // withContext has returned by now, so this runs on the lifecycle scope's main
            // dispatcher, where WebView calls must be made.
            postResult(result)
        }
    }

    /**
     * Runs the pre-auth sequence on Dispatchers.IO because execute() blocks. Each failed check
     * throws NativeWechatException, and failureResult copies its code into the result.
     */
    private suspend fun wechatLoginInternal(
        requestId: String,
        payloadJson: String?,
    ): NativeWechatBridgeResult {
        return withContext(Dispatchers.IO) {
            if (!isWechatConfigured()) {
                throw NativeWechatException(
                    CODE_WECHAT_NOT_CONFIGURED,
                    "",
                )
            }
            val wechatApi = activity.createWechatApi()
                ?: throw NativeWechatException(
                    CODE_WECHAT_NOT_CONFIGURED,
                    "",
                )
            // Checked before any network call, so a missing app costs no server request.
            if (!wechatApi.isWXAppInstalled) {
                throw NativeWechatException(
                    CODE_WECHAT_NOT_INSTALLED,
                    "",
                )
            }

            val request = parseLoginRequest(payloadJson)
            // buildPrepareUrl throws the prepare-failed error if the joined string does not parse
            // as an HTTP URL.
            val prepareUrl = buildPrepareUrl("", request)
            // This is a synchronous call. Network errors throw IOException and come out as
            // WECHAT_REQUEST_FAILED through failureResult.
            val prepareResponse = httpClient.newCall(Request.Builder().url(prepareUrl).get().build()).execute()
            // A missing or blank body becomes {} so JSONObject can parse it. A body that is not
            // JSON throws JSONException, which is also reported as WECHAT_REQUEST_FAILED.
            val prepareText = prepareResponse.body?.string().orEmpty().ifBlank { "{}" }
            val json = JSONObject(prepareText)
            // The body is parsed before the status is checked, so a non-2xx response can still
            // pass the server's error text into the message.
            if (!prepareResponse.isSuccessful) {
                throw NativeWechatException(
                    CODE_WECHAT_PREPARE_FAILED,
                    json.optString("error").trim(),
                )
            }
            // This state travels with the SDK request and comes back in the callback.
            // buildCallbackUrl builds no URL without it.
            val state = json.optString("state").trim()
            if (state.isBlank()) {
                throw NativeWechatException(
                    CODE_WECHAT_PREPARE_FAILED,
                    "",
                )
            }
            // snsapi_userinfo is the WeChat OAuth scope that lets the returned code read the
            // user's profile.
            val authRequest = SendAuth.Req().apply {
                this.scope = "snsapi_userinfo"
                this.state = state
            }
            // sendReq only reports whether the request was handed to WeChat. The authorization
            // code arrives later through the callback intent, not here.
            val sent = wechatApi.sendReq(authRequest)
            if (!sent) {
                throw NativeWechatException(
                    CODE_WECHAT_REQUEST_FAILED,
                    "\u62c9\u8d77\u5fae\u4fe1\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
                )
            }
            // ok=true means only that WeChat was opened (phase requested), and sign-in is not
            // finished yet. authView and intent echo the normalised request values.
            NativeWechatBridgeResult(
                action = ACTION_WECHAT_LOGIN,
                requestId = requestId,
                ok = true,
                message = "\u5df2\u62c9\u8d77\u5fae\u4fe1\u767b\u5f55\u3002",
                runtime = wechatApi.runtime(),
                payload = mapOf(
                    "phase" to "requested",
                    "authView" to request.authView,
                    "intent" to request.intent,
                ),
            )
        }
    }

    private fun failureResult(
        requestId: String,
        runtime: NativeWechatRuntime,
        error: Throwable,
    ): NativeWechatBridgeResult {
        // Only NativeWechatException carries a specific code. Any other error, for example
        // IOException or JSONException, is reported as WECHAT_REQUEST_FAILED.
        val code = when (error) {
            is NativeWechatException -> error.errorCode
            else -> CODE_WECHAT_REQUEST_FAILED
        }
        // The exception message becomes the result message, trimmed, and empty when none was set.
        val detail = error.message?.trim().orEmpty()
        return NativeWechatBridgeResult(
            action = ACTION_WECHAT_LOGIN,
            requestId = requestId,
            ok = false,
            code = code,
            message = detail,
            runtime = runtime,
        )
    }

    private fun postResult(result: NativeWechatBridgeResult) {
        // JSONObject.quote turns the JSON into a JavaScript string literal. The && guard skips the
        // call when the page has no handler defined, and the result is then dropped.
        evaluateJavascript(
            "window.__old6NativeWechatResult && window.__old6NativeWechatResult(${JSONObject.quote(gson.toJson(result))})",
        )
    }
}

internal fun isWechatConfigured(): Boolean {
    return "".isNotBlank()
}

/**
 * Creates and registers a new SDK handle on every call, and returns null when the app id is blank.
 */
internal fun Context.createWechatApi(): IWXAPI? {
    val appId = "".trim()
    if (appId.isBlank()) {
        return null
    }
    val wechatApi = WXAPIFactory.createWXAPI(applicationContext, appId, true)
    wechatApi.registerApp(appId)
    return wechatApi
}

/**
 * Declared on a nullable receiver so a createWechatApi() result can be passed straight in.
 * installed is false for null, and ready needs both configured and installed.
 */
internal fun IWXAPI?.runtime(): NativeWechatRuntime {
    val installed = this != null && this.isWXAppInstalled
    val configured = "".isNotBlank()
    val ready = configured && installed
    return NativeWechatRuntime(
        "",
        "android",
        "wechat-sdk-android",
        installed,
        configured,
        ready,
        "version 1.34",
        "34",
    )
}

/**
 * A null payload parses as {}, and invalid JSON throws. authView is web only for exactly web and
 * otherwise default, and intent is sign-up only for exactly sign-up and otherwise sign-in. For
 * example, locale en with authView web and no returnBackUrl gets /en/web/threads.
 */
internal fun parseLoginRequest(rawValue: String?): WechatLoginRequest {
    val json = JSONObject(rawValue ?: "{}")
    val locale = json.optString("locale").trim()
    val authView = if (json.optString("authView").trim() == "web") "web" else "default"
    val intent = if (json.optString("intent").trim() == "sign-up") "sign-up" else "sign-in"
    val defaultReturnBackUrl = if (authView == "web") "/$locale/web/threads" else "/$locale"
    val returnBackUrl = json.optString("returnBackUrl").trim().ifBlank { defaultReturnBackUrl }
    return WechatLoginRequest(locale, authView, intent, returnBackUrl)
}

internal fun buildPrepareUrl(
    baseUrl: String,
    request: WechatLoginRequest,
): String {
    // A string that does not parse gives null, which becomes the prepare-failed error.
    // HttpUrl.Builder percent-encodes each query value.
    val url = "${baseUrl.trimEnd(*charArrayOf())}/api/auth/wechat/native/prepare".toHttpUrlOrNull()
        ?: throw NativeWechatException(
            CODE_WECHAT_PREPARE_FAILED,
            "\u5fae\u4fe1\u767b\u5f55\u51c6\u5907\u5730\u5740\u65e0\u6548\u3002",
        )
    return url.newBuilder()
        .addQueryParameter("locale", request.locale)
        .addQueryParameter("authView", request.authView)
        .addQueryParameter("intent", request.intent)
        .addQueryParameter("returnBackUrl", request.returnBackUrl)
        .build()
        .toString()
}

/**
 * Returns null when state is blank or the URL does not parse. code and error_description are added
 * only when non-blank, so a reply without a code still reaches the server with its state.
 */
private fun buildCallbackUrl(
    baseUrl: String,
    payload: WechatCallbackPayload,
): String? {
    val state = payload.state?.trim().orEmpty()
    if (state.isBlank()) {
        return null
    }
    val url = "${baseUrl.trimEnd(*charArrayOf())}/api/auth/wechat/callback".toHttpUrlOrNull() ?: return null
    val builder = url.newBuilder().addQueryParameter("state", state)
    val code = payload.code?.trim().orEmpty()
    if (code.isNotBlank()) {
        builder.addQueryParameter("code", code)
    }
    val errorMessage = payload.errorMessage?.trim().orEmpty()
    if (errorMessage.isNotBlank()) {
        builder.addQueryParameter("error_description", errorMessage)
    }
    return builder.build().toString()
}

/**
 * Points to the locale's sign-in page, carrying the error as wechat_error and returnBackUrl set to
 * the locale root. If the joined string does not parse as an HTTP URL, it is returned as is,
 * without query parameters.
 */
fun buildWechatFallbackErrorUrl(
    baseUrl: String,
    locale: String,
    errorMessage: String,
): String {
    val resolvedLocale = if (locale != "" && locale != "") "" else locale
    val fallbackUrl = "${baseUrl.trimEnd(*charArrayOf())}/$resolvedLocale/sign-in"
    val url = fallbackUrl.toHttpUrlOrNull() ?: return fallbackUrl
    return url.newBuilder()
        .addQueryParameter("returnBackUrl", "/$resolvedLocale")
        .addQueryParameter("wechat_error", errorMessage)
        .build()
        .toString()
}

/**
 * Returns null unless at least one of the four WeChat extras is present, so launches without them
 * are ignored. Each field may still be null.
 */
fun consumeWechatCallbackPayload(intent: Intent?): WechatCallbackPayload? {
    if (intent == null) {
        return null
    }
    val extras = intent.extras ?: return null
    val hasWechatExtras = extras.containsKey(EXTRA_WECHAT_CODE) ||
        extras.containsKey(EXTRA_WECHAT_STATE) ||
        extras.containsKey(EXTRA_WECHAT_ERROR_CODE) ||
        extras.containsKey(EXTRA_WECHAT_ERROR_MESSAGE)
    if (!hasWechatExtras) {
        return null
    }
    return WechatCallbackPayload(
        intent.getStringExtra(EXTRA_WECHAT_CODE),
        intent.getStringExtra(EXTRA_WECHAT_STATE),
        intent.getStringExtra(EXTRA_WECHAT_ERROR_CODE),
        intent.getStringExtra(EXTRA_WECHAT_ERROR_MESSAGE),
    )
}

internal fun createMainActivityIntent(
    context: Context,
    payload: WechatCallbackPayload,
): Intent {
    return Intent(context, MainActivity::class.java).apply {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and delivers this
        // intent to it, instead of starting another instance.
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        putExtra(EXTRA_WECHAT_CODE, payload.code)
        putExtra(EXTRA_WECHAT_STATE, payload.state)
        putExtra(EXTRA_WECHAT_ERROR_CODE, payload.errorCode)
        putExtra(EXTRA_WECHAT_ERROR_MESSAGE, payload.errorMessage)
    }
}

/**
 * null tells the caller that no callback URL could be built, because state was blank or the URL
 * did not parse.
 */
fun buildWechatCallbackWebUrl(
    baseUrl: String,
    payload: WechatCallbackPayload,
): String? {
    return buildCallbackUrl(baseUrl, payload)
}
