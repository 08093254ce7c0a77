/*
 * Launches MainActivity from the launcher and checks the cover texts, the four JavaScript bridges
 * on the WebView and the first loaded URL. Expected texts and the URL path come from old6UiText
 * and old6Locale, so the check follows the locale the activity picks.
 */
package com.zalritro.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherShowsCoverRegistersBridgesAndLoadsEntry() {
        val activity = Shell.launch().get()
        val texts = Shell.texts(activity)
        val ui = activity.old6UiText()
        assertTrue("texts were $texts", ui.heroTitle in texts)
        assertTrue("texts were $texts", ui.heroTagline in texts)
        // Matched by prefix, so extra text after the label still passes.
        assertTrue("texts were $texts", texts.any { it.startsWith(ui.connectingLabel) })
        val shadow = shadowOf(Shell.webView(activity))
        for (name in listOf("Old6Bridge", "Old6BillingBridge", "Old6AppUpdateBridge", "Old6WechatBridge")) {
            assertNotNull(name, shadow.getJavascriptInterface(name))
        }
        assertEquals("/${activity.old6Locale().pathSegment}/web", shadow.lastLoadedUrl)
    }
}
