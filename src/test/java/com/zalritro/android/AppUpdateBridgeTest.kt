/*
 * Checks the update bridge MainActivity hands to its WebView under the name Old6AppUpdateBridge by
 * calling its methods directly and reading the JSON each call posts back into the page. A fresh
 * activity and bridge come from @Before, and result pairs a call with the app_update_result whose
 * request id matches. Play is used as is, where it cannot answer, or through a
 * FakeAppUpdateManager swapped into the bridge by reflection. Opened store pages are read from the
 * activity shadow's started-activity queue.
 */
package com.zalritro.android

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.WebView
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.zalritro.android.update.NativeAppUpdateBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateBridgeTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: NativeAppUpdateBridge

    @Before
    fun open() {
        activity = Shell.launch().get()
        webView = Shell.webView(activity)
        // A missing interface makes getJavascriptInterface return null and this cast throw, so
        // every test stops here if the name is not registered.
        bridge = shadowOf(webView).getJavascriptInterface("Old6AppUpdateBridge") as NativeAppUpdateBridge
    }

    /** The app_update_result the bridge posted to the page for this request. */
    private fun result(requestId: String, call: NativeAppUpdateBridge.() -> Unit = {}): JSONObject {
        bridge.call()
        return Shell.posted(webView, requestId) {
            // The JSON argument lies between the opening of the window.__old6NativeAppUpdateResult
            // call and ');' plus a newline; without that marker the cut is empty and posted keeps
            // polling.
            it.substringAfter("window.__old6NativeAppUpdateResult(", "").substringBefore(");\n")
        }.also { assertEquals("app_update_result", it.getString("type")) }
    }

    /**
     * Requires ok to be true and returns only the payload, so each policy case below is checked
     * against the installed version code 34.
     */
    private fun state(requestId: String, policy: String) =
        result(requestId) { checkForAppUpdate(requestId, policy) }.also { assertTrue(it.getBoolean("ok")) }.getJSONObject("payload")

    @Test
    fun runtimeDescribesPlayUpdates() {
        val runtime = JSONObject(bridge.getUpdateRuntime())
        assertEquals("google-play-in-app-updates", runtime.getString("provider"))
        assertEquals("com.zalritro.android.expo", runtime.getString("packageName"))
        assertEquals("34", runtime.getString("versionCode"))
    }

    @Test
    fun policyDecidesWhatTheCheckReports() {
        // Latest 40 above installed 34 reports an update without forcing it; with Play giving no
        // answer, the preferred mode falls to store.
        val newer = state("c1", """{"latestVersionCode":40,"latestVersionName":"1.40"}""")
        assertTrue(newer.getBoolean("updateAvailable"))
        assertFalse(newer.getBoolean("forceUpdate"))
        assertEquals("store", newer.getString("preferredMode"))
        val forced = state("c2", """{"minimumSupportedVersionCode":40}""")
        assertTrue(forced.getBoolean("forceUpdate"))
        assertEquals("store", forced.getString("preferredMode"))
        assertFalse(state("c3", """{"minimumSupportedVersionCode":40,"forceWhenBelowMinimum":false}""").getBoolean("forceUpdate"))
        // Equal codes, 34 and 34, mean no update and mode none; c5 shows that a string that is not
        // JSON is still answered with ok and mode none.
        val same = state("c4", """{"latestVersionCode":34}""")
        assertFalse(same.getBoolean("updateAvailable"))
        assertEquals("none", same.getString("preferredMode"))
        assertEquals("none", state("c5", "not a policy").getString("preferredMode"))
    }

    @Test
    fun startUpdateFollowsTheModeAndWhatPlayAnswers() {
        assertTrue(result("s1") { startAppUpdate("s1", "complete", null) }.getBoolean("ok"))
        val store = result("s2") { startAppUpdate("s2", "store", null) }
        assertTrue(store.getBoolean("ok"))
        assertEquals("app_update_open_store", store.getString("action"))
        assertEquals("market://details?id=com.zalritro.android.expo", shadowOf(activity).nextStartedActivity.dataString)
        // Play is not reachable here.
        val flexible = result("s3") { startAppUpdate("s3", "flexible", null) }
        assertFalse(flexible.getBoolean("ok"))
        assertEquals("APP_UPDATE_FAILED", flexible.getString("code"))
    }

    private fun useFakePlay(): FakeAppUpdateManager = FakeAppUpdateManager(activity).also {
        // Replaces the bridge's private appUpdateManager field by reflection, so every later call
        // in the test talks to the fake; the field name must match the bridge's.
        NativeAppUpdateBridge::class.java.getDeclaredField("appUpdateManager").apply { isAccessible = true }.set(bridge, it)
    }

    @Test
    fun playWithoutAnUpdateOpensTheStoreAndWithOneStartsItsFlow() {
        val play = useFakePlay()
        assertTrue(result("f1") { startAppUpdate("f1", "flexible", null) }.getBoolean("ok"))
        assertEquals("com.android.vending", shadowOf(activity).nextStartedActivity.`package`)
        // Once the fake offers version 40, the same flexible call starts Play's flow instead of
        // the store: the fake's confirmation dialog shows and the payload carries 40.
        play.setUpdateAvailable(40)
        val started = result("f2") { startAppUpdate("f2", "flexible", null) }
        assertTrue(started.getBoolean("ok"))
        assertTrue(play.isConfirmationDialogVisible)
        assertEquals(40, started.getJSONObject("payload").getInt("availableVersionCode"))
        assertEquals("flexible", state("f3", "{}").getString("preferredMode"))
    }

    @Test
    fun storeOpensPlayOrFallsBackToTheWebPage() {
        assertTrue(result("o1") { openAppStore("o1", null) }.getBoolean("ok"))
        assertEquals("com.android.vending", shadowOf(activity).nextStartedActivity.`package`)

        // Without the Play Store app only a browser can take it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val page = "https://example.org/app"
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "Browser" } }
        // checkActivities(true) makes startActivity throw for intents nothing resolves, so only
        // this page, registered for a browser, can open; the other URL in o3 finds no handler and
        // fails.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser)
        assertTrue(result("o2") { openAppStore("o2", page) }.getBoolean("ok"))
        assertEquals(page, shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("APP_UPDATE_FAILED", result("o3") { openAppStore("o3", "https://example.org/other") }.getString("code"))
    }

    @Test
    fun cancelledPlayFlowIsPosted() {
        val play = useFakePlay()
        play.setUpdateAvailable(40)
        result("u1") { startAppUpdate("u1", "flexible", null) }
        // onActivityResult is protected, so it is called through reflection with a cancelled
        // result and no data intent.
        MainActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .invoke(activity, 6604, Activity.RESULT_CANCELED, null)
        // With no call, result waits for the next posting under the same id u1, which the bridge
        // makes after the cancelled activity result reaches it.
        val cancelled = result("u1")
        assertFalse(cancelled.getBoolean("ok"))
        assertEquals("app_update_state", cancelled.getString("action"))
        assertEquals("用户取消了更新。", cancelled.getString("message"))
    }
}
