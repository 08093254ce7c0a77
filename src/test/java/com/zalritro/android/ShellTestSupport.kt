package com.zalritro.android

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/** Starts MainActivity as Android does and reads what it shows. */
internal object Shell {
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        // The cover's animations never end: frames are drawn only when the clock moves.
        ShadowChoreographer.setPaused(true)
        // Compose keeps its main-thread dispatchers across tests, while Robolectric drops what
        // an earlier test left queued: take a fresh one, and let the shared one post again.
        (AndroidUiDispatcher::class.java.getDeclaredField("currentThread").apply { isAccessible = true }
            .get(null) as ThreadLocal<*>).remove()
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
        }
        val controller = if (intent == null) {
            Robolectric.buildActivity(MainActivity::class.java)
        } else {
            Robolectric.buildActivity(MainActivity::class.java, intent)
        }
        controller.setup()
        idle()
        return controller
    }

    /** Runs what is due, then lets [millis] of frames and delays pass. */
    fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Waits for the result a bridge posted to the page for [requestId]; [json] cuts it out of the script. */
    fun posted(webView: WebView, requestId: String, json: (String) -> String): JSONObject {
        repeat(200) {
            idle(10)
            val text = json(shadowOf(webView).lastEvaluatedJavascript.orEmpty())
            if (text.isNotEmpty()) JSONObject(text).takeIf { it.optString("requestId") == requestId }?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("no result posted for $requestId")
    }

    fun <T : Any> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    fun webView(activity: MainActivity): WebView = find(activity.window.decorView, WebView::class.java)!!

    fun root(activity: MainActivity): RootForTest? = find(activity.window.decorView, RootForTest::class.java)

    fun texts(activity: MainActivity): List<String> {
        val root = root(activity) ?: return emptyList()
        val out = mutableListOf<String>()
        collect(root.semanticsOwner.unmergedRootSemanticsNode, out)
        return out
    }

    private fun collect(n: SemanticsNode, out: MutableList<String>) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.children.forEach { collect(it, out) }
    }
}
