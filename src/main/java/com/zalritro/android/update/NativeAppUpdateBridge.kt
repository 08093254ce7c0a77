/*
 * Connects a WebView page to Google Play in-app updates. The page calls the @JavascriptInterface
 * methods, and each of the three action methods launches a coroutine on the activity's lifecycle
 * scope, does the Play Core work and posts a JSON result back through evaluateJavascript, whether
 * the work succeeded or failed. checkForAppUpdate parses the page's policy and keeps it in
 * lastPolicy, and every later start, store, resume, failure and listener result builds its state
 * payload from it, so a check is expected before a start. The host activity is expected to call
 * onHostResume, onActivityResult and destroy from its own matching callbacks.
 */
package com.zalritro.android.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.gson.Gson
import com.zalritro.android.BuildConfig
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

private const val ACTION_CHECK = "app_update_check"

private const val ACTION_START = "app_update_start"

private const val ACTION_OPEN_STORE = "app_update_open_store"

private const val ACTION_STATE = "app_update_state"

private const val CODE_FAILED = "APP_UPDATE_FAILED"

/**
 * Trims the string and turns a blank one into null, so empty JS arguments read as absent.
 */
private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Keeps the page's id when one is given; otherwise it builds prefix plus millis, e.g.
 * app_update_check at 1234 gives app_update_check_1234, so two ids made in the same millisecond
 * repeat.
 */
private fun safeRequestId(value: String?, prefix: String): String = value.clean() ?: "${prefix}_${System.currentTimeMillis()}"

/**
 * Maps Play Core install status codes to names for the payload's installStatus field; any code not
 * listed, including UNKNOWN, becomes UNKNOWN.
 */
private fun installStatusName(status: Int): String =
  when (status) {
    InstallStatus.DOWNLOADED -> "DOWNLOADED"
    InstallStatus.DOWNLOADING -> "DOWNLOADING"
    InstallStatus.PENDING -> "PENDING"
    InstallStatus.INSTALLED -> "INSTALLED"
    InstallStatus.INSTALLING -> "INSTALLING"
    InstallStatus.FAILED -> "FAILED"
    InstallStatus.CANCELED -> "CANCELED"
    else -> "UNKNOWN"
  }

/**
 * PENDING has a name above but no message here, so it gets the generic text.
 */
private fun stateMessage(status: Int): String =
  when (status) {
    InstallStatus.DOWNLOADED -> "新版本已下载完成，可立即完成安装。"
    InstallStatus.DOWNLOADING -> "新版本正在下载。"
    InstallStatus.INSTALLING -> "正在安装新版本。"
    InstallStatus.INSTALLED -> "新版本已安装。"
    InstallStatus.FAILED -> "更新安装失败。"
    InstallStatus.CANCELED -> "更新已取消。"
    else -> "更新状态已变化。"
  }

/**
 * Top-level and public; the bridge's private APP_UPDATE_REQUEST_CODE aliases it, and
 * onActivityResult claims only results carrying this code.
 */
const val OLD6_APP_UPDATE_REQUEST_CODE: Int = 6604

/**
 * Each instance owns one AppUpdateManager and one install listener; evaluateJavascript receives
 * complete script strings to run in the page.
 */
class NativeAppUpdateBridge(
    private val activity: ComponentActivity,
    private val evaluateJavascript: (String) -> Unit,
) {
    private val gson = Gson()
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    /**
     * Assigned in init, where the lambda can capture this instance's state; destroy unregisters
     * this same object.
     */
    private val installListener: InstallStateUpdatedListener

    /**
     * Policy from the most recent check, or null if no check has run or its JSON failed to parse;
     * every later payload and every store URL fallback reads it.
     */
    private var lastPolicy: NativeAppUpdatePolicy? = null
    /**
     * Set just before a Play flow launches, so that onActivityResult can answer with the page's
     * original request id; it is cleared once consumed.
     */
    private var lastStartRequestId: String? = null
    /**
     * Keeps installListener from being registered or unregistered twice.
     */
    private var listenerRegistered = false
    /**
     * Last known install status, updated by the listener, by resume checks and by start; used
     * whenever a payload has no fresh AppUpdateInfo.
     */
    private var currentInstallStatus = InstallStatus.UNKNOWN

    init {
        // Runs on every install state change Play reports and posts an unsolicited result with a
        // generated id. Because availableInfo is null, Play-derived fields such as
        // playUpdateAvailable come out false and the target code comes from the policy alone.
        installListener = InstallStateUpdatedListener { state ->
            currentInstallStatus = state.installStatus()
            postResult(
                NativeAppUpdateBridgeResult(
                    action = "app_update_state",
                    requestId = "app_update_state_${System.currentTimeMillis()}",
                    success = true,
                    message = stateMessage(state.installStatus()),
                    runtime = runtime(),
                    state = buildStatePayload(lastPolicy, availableInfo = null, installStatusOverride = state.installStatus()),
                ),
            )
        }
        // Registered in the constructor, so state updates reach the page from creation until
        // destroy.
        ensureListenerRegistered()
    }

    @JavascriptInterface
    fun getUpdateRuntime(): String = gson.toJson(runtime())

    @JavascriptInterface
    fun checkForAppUpdate(requestId: String?, policyJson: String?) {
        val normalizedRequestId = safeRequestId(requestId, "app_update_check")
        // JavascriptInterface calls arrive off the main thread, while lifecycleScope runs the work
        // on the main dispatcher and ties it to the activity's lifetime.
        activity.lifecycleScope.launch {
            // Any exception, including a failed Play query, becomes a failure result with the same
            // request id, so the page gets one reply for this id.
            val result = runCatching {
                checkForAppUpdateInternal(
                    requestId = normalizedRequestId,
                    policyJson = policyJson.clean(),
                )
            }.getOrElse { error ->
                failureResult(
                    action = "app_update_check",
                    requestId = normalizedRequestId,
                    error = error,
                )
            }
            postResult(result)
        }
    }

    @JavascriptInterface
    fun startAppUpdate(requestId: String?, mode: String?, storeUrl: String?) {
        val normalizedRequestId = safeRequestId(requestId, "app_update_start")
        activity.lifecycleScope.launch {
            // A start can bring a second, later reply: if the user cancels the Play flow,
            // onActivityResult posts a failure state with this same request id.
            val result = runCatching {
                startAppUpdateInternal(
                    requestId = normalizedRequestId,
                    preferredMode = mode.clean(),
                    storeUrlOverride = storeUrl.clean(),
                )
            }.getOrElse { error ->
                failureResult(
                    action = "app_update_start",
                    requestId = normalizedRequestId,
                    error = error,
                )
            }
            postResult(result)
        }
    }

    @JavascriptInterface
    fun openAppStore(requestId: String?, storeUrl: String?) {
        val normalizedRequestId = safeRequestId(requestId, "app_update_open_store")
        activity.lifecycleScope.launch {
            val result = runCatching {
                // A failure to open either store intent becomes a failure result coded
                // APP_UPDATE_FAILED.
                openStoreInternal(
                    requestId = normalizedRequestId,
                    storeUrlOverride = storeUrl.clean(),
                )
            }.getOrElse { error ->
                failureResult(
                    action = "app_update_open_store",
                    requestId = normalizedRequestId,
                    error = error,
                )
            }
            postResult(result)
        }
    }

    /**
     * Queries Play again on every resume. An update the app started that is still in progress gets
     * the immediate flow relaunched, and an update already downloaded is announced again so the
     * page can offer to complete it. Any failure, such as Play being unreachable, is dropped
     * without a reply.
     */
    fun onHostResume() {
        activity.lifecycleScope.launch {
            runCatching {
                val info = awaitAppUpdateInfo()
                currentInstallStatus = info.installStatus()
                if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    launchPlayUpdateFlow(info, AppUpdateType.IMMEDIATE)
                } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    postResult(
                        NativeAppUpdateBridgeResult(
                            action = "app_update_state",
                            requestId = "app_update_state_${System.currentTimeMillis()}",
                            success = true,
                            message = stateMessage(InstallStatus.DOWNLOADED),
                            runtime = runtime(lastPolicy?.storeUrl),
                            state = buildStatePayload(lastPolicy, info, InstallStatus.DOWNLOADED),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Returns true only for this bridge's request code, so the host can stop dispatching the
     * result. Only a user cancel posts anything here; RESULT_OK and other codes post nothing.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode != APP_UPDATE_REQUEST_CODE) {
            return false
        }

        // Consumes the stored id so it is never reused; if no start recorded one, a fresh id is
        // generated.
        val requestId = lastStartRequestId ?: "app_update_start_${System.currentTimeMillis()}"
        lastStartRequestId = null

        when (resultCode) {
            Activity.RESULT_OK -> Unit
            Activity.RESULT_CANCELED -> {
                postResult(
                    NativeAppUpdateBridgeResult(
                        action = "app_update_state",
                        requestId = requestId,
                        success = false,
                        errorCode = "APP_UPDATE_FAILED",
                        message = "用户取消了更新。",
                        runtime = runtime(lastPolicy?.storeUrl),
                        state = buildStatePayload(lastPolicy, availableInfo = null, installStatusOverride = currentInstallStatus),
                    ),
                )
            }
            else -> Unit
        }
        return true
    }

    /**
     * Unregisters at most once, and repeated calls return early; an unregister error is ignored
     * and still marks the listener as unregistered.
     */
    fun destroy() {
        if (!listenerRegistered) {
            return
        }
        runCatching {
            appUpdateManager.unregisterListener(installListener)
        }
        listenerRegistered = false
    }

    private suspend fun checkForAppUpdateInternal(
        requestId: String,
        policyJson: String?,
    ): NativeAppUpdateBridgeResult {
        // A missing or malformed policy becomes null and replaces any earlier policy.
        val policy = parsePolicy(policyJson)
        lastPolicy = policy
        // A failed Play query does not fail the check; the result is then judged on the policy
        // alone, e.g. a policy latestVersionCode of 40 against a current build of 34 still
        // prompts.
        val availableInfo = runCatching { awaitAppUpdateInfo() }.getOrNull()
        val state = buildStatePayload(policy, availableInfo, availableInfo?.installStatus())
        // The message depends only on shouldPrompt, and the runtime store URL is the payload's
        // URL, which is the policy URL or the default.
        return NativeAppUpdateBridgeResult(
            action = "app_update_check",
            requestId = requestId,
            success = true,
            message = if (state["shouldPrompt"] == true) {
                "检测到可用更新。"
            } else {
                "当前已是最新版本。"
            },
            runtime = runtime(state["storeUrl"] as? String),
            state = state,
        )
    }

    private suspend fun startAppUpdateInternal(
        requestId: String,
        preferredMode: String?,
        storeUrlOverride: String?,
    ): NativeAppUpdateBridgeResult {
        // Uses the policy from the last check; without a check, the payload has no policy fields
        // and store URLs fall back to the default.
        val policy = lastPolicy
        // A missing or unknown mode normalizes to flexible.
        val mode = normalizeMode(preferredMode)

        if (mode == "complete") {
            // The task returned by completeUpdate is not awaited, so success here means only that
            // completion was requested.
            appUpdateManager.completeUpdate()
            return NativeAppUpdateBridgeResult(
                action = "app_update_start",
                requestId = requestId,
                success = true,
                message = "正在完成更新安装。",
                runtime = runtime(storeUrlOverride ?: policy?.storeUrl),
                state = buildStatePayload(policy, availableInfo = null, installStatusOverride = InstallStatus.DOWNLOADED),
            )
        }

        if (mode == "store") {
            return openStoreInternal(requestId, storeUrlOverride)
        }

        // Unlike in a check, a failed Play query here propagates and becomes a failure result.
        val availableInfo = awaitAppUpdateInfo()
        currentInstallStatus = availableInfo.installStatus()
        // Only immediate maps to IMMEDIATE; every other mode takes FLEXIBLE, e.g. a null mode
        // normalizes to flexible and then to FLEXIBLE.
        val playUpdateType = when (mode) {
            "immediate" -> AppUpdateType.IMMEDIATE
            else -> AppUpdateType.FLEXIBLE
        }

        // When Play does not allow the chosen type, such as when no update is pending, the user is
        // sent to the store instead, and the reply then carries action app_update_open_store
        // rather than app_update_start.
        if (!availableInfo.isUpdateTypeAllowed(playUpdateType)) {
            return openStoreInternal(requestId, storeUrlOverride)
        }

        // Stored before the launch so that a cancel reported through onActivityResult can be tied
        // back to this request.
        lastStartRequestId = requestId
        val launched = launchPlayUpdateFlow(availableInfo, playUpdateType)
        // startUpdateFlowForResult returns false when the flow could not start, and that case also
        // falls back to the store.
        if (!launched) {
            return openStoreInternal(requestId, storeUrlOverride)
        }

        return NativeAppUpdateBridgeResult(
            action = "app_update_start",
            requestId = requestId,
            success = true,
            message = when (playUpdateType) {
                AppUpdateType.IMMEDIATE -> "已打开强制更新流程。"
                else -> "已开始下载新版本。"
            },
            runtime = runtime(storeUrlOverride ?: lastPolicy?.storeUrl),
            state = buildStatePayload(lastPolicy, availableInfo, availableInfo.installStatus()),
        )
    }

    private fun openStoreInternal(requestId: String, storeUrlOverride: String?): NativeAppUpdateBridgeResult {
        // Order is override, then policy URL, then default. The http(s) check runs on whichever of
        // the first two is chosen, so a non-web override, e.g. a market: link, goes straight to
        // the default and never falls through to the policy URL.
        val storeUrl = (storeUrlOverride ?: lastPolicy?.storeUrl)?.takeIf { isWebUrl(it) } ?: defaultStoreUrl()
        // The market intent always targets the fixed package id through the Play Store app;
        // storeUrl is used only if that intent fails.
        val marketUri = Uri.parse("market://details?id=com.zalritro.android.expo")
        val webUri = Uri.parse(storeUrl)
        val marketIntent = Intent(Intent.ACTION_VIEW, marketUri).apply {
            setPackage("com.android.vending")
        }
        val webIntent = Intent(Intent.ACTION_VIEW, webUri)

        // Falls back to the web store page when the Play Store app can't be opened.
        val opened = runCatching {
            activity.startActivity(marketIntent)
        }.recoverCatching {
            activity.startActivity(webIntent)
        }

        // Reached only when both launches fail; the error message then comes from the web intent's
        // failure.
        opened.exceptionOrNull()?.let {
            throw NativeAppUpdateException("APP_UPDATE_FAILED", it.message ?: "无法打开应用商店。")
        }

        // Even when the Play Store app opened, runtime reports the resolved web storeUrl.
        return NativeAppUpdateBridgeResult(
            action = "app_update_open_store",
            requestId = requestId,
            success = true,
            message = "已打开 Google Play 商店。",
            runtime = runtime(storeUrl),
            state = buildStatePayload(lastPolicy, availableInfo = null, installStatusOverride = currentInstallStatus),
        )
    }

    /**
     * Merges the page's policy with Play's AppUpdateInfo into the map the page reads; either may
     * be null, and the affected fields then become null or false instead of throwing.
     */
    private fun buildStatePayload(
        policy: NativeAppUpdatePolicy?,
        availableInfo: AppUpdateInfo?,
        installStatusOverride: Int? = null,
    ): Map<String, Any?> {
        val currentBuildNumber = BuildConfig.VERSION_CODE
        val remoteVersion = policy?.latestVersionName
        val remoteVersionCode = availableInfo?.availableVersionCode()
        // Also counts as available while an update the app started is in progress; null info gives
        // false.
        val playAvailable = availableInfo?.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ||
            availableInfo?.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
        val minimumVersionCode = policy?.minimumSupportedVersionCode
        // Forces only if a minimum code exists and exceeds the current build; a null flag counts
        // as forcing. E.g. a minimum of 35, a current build of 34 and a null flag give forced.
        val remoteForce = policy?.forceWhenBelowMinimum != false &&
            minimumVersionCode != null && currentBuildNumber < minimumVersionCode
        // Precedence is the explicit override, then Play's info, then the last known status.
        val installStatus = installStatusOverride ?: availableInfo?.installStatus() ?: currentInstallStatus
        // The policy's latest code wins over Play's available code, e.g. policy 36 and Play 35
        // give a target of 36.
        val remoteBuildNumber = policy?.latestVersionCode ?: remoteVersionCode
        val remoteAvailable = remoteBuildNumber?.let { it > currentBuildNumber } == true
        val immediateAllowed = availableInfo?.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) == true
        val flexibleAllowed = availableInfo?.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) == true
        // The first match wins. E.g. forced with IMMEDIATE disallowed gives store; a policy mode
        // of store with a Play update also gives store, because that check comes before the Play
        // branches; unforced with a Play update allowing only IMMEDIATE gives immediate.
        val preferredMode = when {
            installStatus == InstallStatus.DOWNLOADED -> "complete"
            remoteForce && immediateAllowed -> "immediate"
            remoteForce || normalizeMode(policy?.preferredUpdateMode) == "store" -> "store"
            playAvailable && flexibleAllowed -> "flexible"
            playAvailable && immediateAllowed -> "immediate"
            remoteAvailable -> "store"
            else -> "none"
        }

        val updateAvailable = remoteAvailable || playAvailable
        // Also prompts while a downloaded update waits to be completed, even when no newer version
        // is reported.
        val shouldPrompt = installStatus == InstallStatus.DOWNLOADED || remoteForce || playAvailable || remoteAvailable
        val storeUrl = policy?.storeUrl ?: defaultStoreUrl()

        // linkedMapOf keeps insertion order, so Gson writes the keys in this order.
        return linkedMapOf(
            "updateAvailable" to updateAvailable,
            "shouldPrompt" to shouldPrompt,
            "forceUpdate" to remoteForce,
            "currentVersionCode" to currentBuildNumber,
            "currentVersionName" to "version 1.34",
            "targetVersionCode" to remoteBuildNumber,
            "targetVersionName" to remoteVersion,
            "availableVersionCode" to remoteVersionCode,
            "minimumSupportedVersionCode" to minimumVersionCode,
            "preferredMode" to preferredMode,
            "playUpdateAvailable" to playAvailable,
            "installStatus" to installStatusName(installStatus),
            "stalenessDays" to availableInfo?.clientVersionStalenessDays(),
            "priority" to availableInfo?.updatePriority(),
            "storeUrl" to storeUrl,
            "packageName" to "com.zalritro.android.expo",
            "releaseNotes" to policy?.releaseNotes,
        )
    }

    private fun ensureListenerRegistered() {
        if (listenerRegistered) {
            return
        }
        appUpdateManager.registerListener(installListener)
        listenerRegistered = true
    }

    /**
     * Returns Play's launch result, and wraps any launch exception as a coded
     * NativeAppUpdateException so the caller's failure result keeps the Play message.
     */
    private fun launchPlayUpdateFlow(
        availableInfo: AppUpdateInfo,
        updateType: Int,
    ): Boolean {
        return try {
            appUpdateManager.startUpdateFlowForResult(
                availableInfo,
                updateType,
                activity,
                APP_UPDATE_REQUEST_CODE,
            )
        } catch (error: Exception) {
            throw NativeAppUpdateException(
                "APP_UPDATE_FAILED",
                error.message ?: "无法启动 Google Play 更新流程。",
            )
        }
    }

    /**
     * Blank input returns null, and malformed JSON is swallowed to null as well, so a bad policy
     * behaves exactly like no policy.
     */
    private fun parsePolicy(policyJson: String?): NativeAppUpdatePolicy? {
        if (policyJson.isNullOrBlank()) {
            return null
        }
        return runCatching {
            gson.fromJson(policyJson, NativeAppUpdatePolicy::class.java)
        }.getOrNull()
    }

    /**
     * Ignores case and surrounding whitespace, e.g. " Store " gives store; null, empty and unknown
     * values become flexible.
     */
    private fun normalizeMode(raw: String?): String {
        return when (raw?.trim()?.lowercase(Locale.ROOT)) {
            "immediate" -> "immediate"
            "store" -> "store"
            "complete" -> "complete"
            else -> "flexible"
        }
    }

    private fun failureResult(
        action: String,
        requestId: String,
        error: Throwable,
    ): NativeAppUpdateBridgeResult {
        // Only a NativeAppUpdateException keeps its own code; any other error reports
        // APP_UPDATE_FAILED with its message, or a generic message if it has none.
        val updateError = error as? NativeAppUpdateException
        return NativeAppUpdateBridgeResult(
            action = action,
            requestId = requestId,
            success = false,
            errorCode = updateError?.errorCode ?: "APP_UPDATE_FAILED",
            message = updateError?.message ?: error.message ?: "更新操作失败。",
            runtime = runtime(lastPolicy?.storeUrl),
            state = buildStatePayload(lastPolicy, availableInfo = null, installStatusOverride = currentInstallStatus),
        )
    }

    /**
     * Static description of this shell in which only storeUrl varies, falling back to the default
     * when no override is given.
     */
    private fun runtime(storeUrlOverride: String? = null): NativeAppUpdateRuntime {
        return NativeAppUpdateRuntime(
            shell = "android-webview",
            platform = "android",
            provider = "google-play-in-app-updates",
            packageName = "com.zalritro.android.expo",
            storeUrl = storeUrlOverride ?: defaultStoreUrl(),
            updateSupported = true,
            versionName = "version 1.34",
            versionCode = "34",
        )
    }

    private fun defaultStoreUrl(): String {
        return "https://play.google.com/store/apps/details?id=com.zalritro.android.expo"
    }

    private fun isWebUrl(url: String): Boolean {
        // Compares the scheme case-insensitively; a string with no scheme gives null here and so
        // returns false.
        val scheme = Uri.parse(url).scheme?.lowercase(Locale.ROOT)
        return scheme == "https" || scheme == "http"
    }

    private fun postResult(result: NativeAppUpdateBridgeResult) {
        val payload = gson.toJson(result)
        // Calls the page's global callback if it exists and otherwise dispatches an
        // old6:app-update-result CustomEvent; errors thrown inside the page are swallowed so they
        // never surface from evaluation.
        val script = """
            (function () {
              try {
                if (window.__old6NativeAppUpdateResult) {
                  window.__old6NativeAppUpdateResult($payload);
                } else {
                  try {
                    window.dispatchEvent(new CustomEvent('old6:app-update-result', { detail: $payload }));
                  } catch (_) {}
                }
              } catch (_) {}
            })();
        """.trimIndent()
        evaluateJavascript(script)
    }

    private suspend fun awaitAppUpdateInfo(): AppUpdateInfo {
        // Turns Play Core's Task into a suspending call: success resumes with the info, failure
        // rethrows the task's exception, and a canceled task becomes APP_UPDATE_FAILED. The
        // isActive checks skip resuming once the coroutine is already cancelled; cancelling the
        // coroutine does not cancel the task.
        return suspendCancellableCoroutine { continuation ->
            val task = appUpdateManager.appUpdateInfo
            task.addOnSuccessListener { info ->
                if (continuation.isActive) {
                    continuation.resume(info)
                }
            }
            task.addOnFailureListener { error ->
                if (continuation.isActive) {
                    continuation.resumeWithException(error)
                }
            }
            task.addOnCanceledListener {
                if (continuation.isActive) {
                    continuation.resumeWithException(
                        NativeAppUpdateException("APP_UPDATE_FAILED", "版本检查被取消。"),
                    )
                }
            }
        }
    }

    companion object {
        private const val APP_UPDATE_REQUEST_CODE = OLD6_APP_UPDATE_REQUEST_CODE
    }
}
