/*
 * Starts StubBackend, builds the launcher intent or, when launch.uri is set, a browsable view
 * intent for this package, and resolves it before starting MainActivity through Shell. After
 * letting time pass it prints the intent and its target, the visible Compose texts, the WebView's
 * last URL, the registered JavaScript interface names and a PNG of the window.
 */
package com.zalritro.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import stubs.StubBackend

/**
 * Not a test: the start command (see README). Starts MainActivity the way Android does, from the
 * launcher intent or from the intent URI in -Dlaunch.uri, with the servers' stand-in up, and prints
 * what it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        StubBackend.start()
        val app = RuntimeEnvironment.getApplication()
        val uri = System.getProperty("launch.uri").orEmpty()
        val intent = if (uri.isBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
        }.setPackage(app.packageName)
        // Shell.launch always builds MainActivity, so this lookup only reports which activity
        // Android would choose, and stops with the intent in the message when none matches.
        val target = app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?: error("no activity handles $intent")
        println("intent: $intent -> ${target.name}")
        val activity = Shell.launch(intent).get()
        // Sixty idles of 25 ms let 1.5 seconds of frames and delays pass before the screen is
        // read.
        repeat(60) { Shell.idle(25) }
        println("screen texts: ${Shell.texts(activity)}")
        val webView = Shell.webView(activity)
        println("webview url: ${shadowOf(webView).lastLoadedUrl}")
        // The shadow keeps interfaces in a private javascriptInterfaces map, read by reflection
        // and printed sorted.
        val field = shadowOf(webView).javaClass.getDeclaredField("javascriptInterfaces").apply { isAccessible = true }
        println("js bridges: ${(field.get(shadowOf(webView)) as Map<*, *>).keys.map { "$it" }.sorted()}")
        val root = activity.window.decorView
        // A window of zero width or height makes createBitmap throw, which is printed instead of
        // failing the run.
        runCatching {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screenshot.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        }.onFailure { println("screenshot: not drawn ($it)") }
    }
}
