/*
 * Robolectric tests of the WeChat sign-in path. The Old6WechatBridge interface reports its runtime
 * state and answers a login by posting a result to the page. The WXEntryActivity alias resolves to
 * WechatCallbackActivity, which finishes and forwards to MainActivity. MainActivity then turns the
 * callback payload into a URL and loads it in the WebView.
 */
package com.zalritro.android

import android.content.ComponentName
import android.content.Intent
import com.zalritro.android.wechat.NativeWechatAuthBridge
import com.zalritro.android.wechat.WechatCallbackActivity
import com.zalritro.android.wechat.WechatCallbackPayload
import com.zalritro.android.wechat.createMainActivityIntent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WechatTest {
    private fun bridge(activity: MainActivity) =
        shadowOf(Shell.webView(activity)).getJavascriptInterface("Old6WechatBridge") as NativeWechatAuthBridge

    @Test
    fun runtimeAndLoginReportTheBlankAppId() {
        val activity = Shell.launch().get()
        val runtime = JSONObject(bridge(activity).getWechatRuntime())
        assertEquals("wechat-sdk-android", runtime.getString("provider"))
        assertFalse(runtime.getBoolean("appIdConfigured"))
        assertFalse(runtime.getBoolean("loginSupported"))
        bridge(activity).wechatLogin("w1", """{"locale":"fr","authView":"web"}""")
        // Takes the argument of window.__old6NativeWechatResult(...). Wrapping it in brackets and
        // parsing it as a JSON array reads it as a string, so the result travels as JSON-encoded
        // text. If the call is missing, the text is empty.
        val result = Shell.posted(Shell.webView(activity), "w1") { script ->
            script.substringAfter("window.__old6NativeWechatResult(", "").substringBeforeLast(")")
                .takeIf { it.isNotEmpty() }?.let { JSONArray("[$it]").getString(0) }.orEmpty()
        }
        assertEquals("wechat_result", result.getString("type"))
        assertFalse(result.getBoolean("ok"))
        assertEquals("WECHAT_NOT_CONFIGURED", result.getString("code"))
    }

    @Test
    fun wechatEntryForwardsToMainActivityWhichOpensTheFallback() {
        val app = RuntimeEnvironment.getApplication()
        val entry = ComponentName(app.packageName, "com.zalritro.android.expo.wxapi.WXEntryActivity")
        // WXEntryActivity exists only as an alias whose targetActivity is WechatCallbackActivity.
        assertEquals(WechatCallbackActivity::class.java.name, app.packageManager.getActivityInfo(entry, 0).targetActivity)
        // Started with no WeChat data, the callback activity finishes at once and forwards to
        // MainActivity.
        val callback = Robolectric.buildActivity(WechatCallbackActivity::class.java, Intent().setComponent(entry)).setup().get()
        assertTrue(callback.isFinishing)
        val forwarded = shadowOf(callback).nextStartedActivity
        assertEquals(MainActivity::class.java.name, forwarded.component!!.className)

        val main = Shell.launch(forwarded).get()
        val url = shadowOf(Shell.webView(main)).lastLoadedUrl
        // Without a code, the forwarded launch loads a URL on the app host that carries a
        // wechat_error parameter. The URL is also the assertion message.
        assertTrue(url, url.startsWith("https://www.app.example/") && "wechat_error=" in url)
    }

    @Test
    fun mainActivityOpensTheCallbackForWechatsCode() {
        val app = RuntimeEnvironment.getApplication()
        // The code and state become query parameters of the callback URL, with state placed first.
        val intent = createMainActivityIntent(app, WechatCallbackPayload("code-1", "state-1", null, null))
        val main = Shell.launch(intent).get()
        assertEquals(
            "https://www.app.example/api/auth/wechat/callback?state=state-1&code=code-1",
            shadowOf(Shell.webView(main)).lastLoadedUrl
        )
    }
}
