/*
 * Robolectric tests that drive MainActivity's web shell from outside and check what it does. Each
 * test calls the WebView's shadowed WebViewClient, WebChromeClient, download listener or
 * JavaScript interfaces directly, then looks at UI texts, stored preferences, cookies, started
 * intents, toasts and evaluated scripts. The helpers build fake requests and errors, collect the
 * scripts sent to a mock WebView, read the saved session token and click Compose nodes by their
 * label. Most steps that post work are followed by Shell.idle() before anything is asserted, so
 * the shell's queued work has run first.
 */
package com.zalritro.android

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.zalritro.android.billing.NativeBillingBridge
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.atLeastOnce
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    /**
     * One fixed host-lookup error serves both the subresource case and the main-frame case, so any
     * difference in behaviour comes from isForMainFrame() alone.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * Only the URL and the main-frame flag vary; every request is a GET with no gesture, no
     * redirect and no headers.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /**
     * Collects every script the code under test passed to evaluateJavascript on a mock WebView, in
     * call order. atLeastOnce() makes the test fail if none was evaluated. The callback argument
     * is matched with any(), so it is ignored.
     */
    private fun evaluated(view: WebView): List<String> {
        val captor = ArgumentCaptor.forClass(String::class.java)
        verify(view, atLeastOnce()).evaluateJavascript(captor.capture(), org.mockito.ArgumentMatchers.any())
        return captor.allValues
    }

    /**
     * Returns null when no token has been stored or after it was cleared. The file name and key
     * must match what the shell writes.
     */
    private fun prefsToken() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("old6_auth", Context.MODE_PRIVATE).getString("clerk_session_token", null)

    /**
     * Robolectric's shadow keeps the objects registered with addJavascriptInterface. The cast
     * fails if that name is bound to another type.
     */
    private fun share(activity: MainActivity) =
        shadowOf(Shell.webView(activity)).getJavascriptInterface("Old6Bridge") as ShareBridge

    /**
     * Searches the unmerged semantics tree depth first, starting at the root. A node matches when
     * it has an OnClick action and either it or one of its direct children shows exactly the
     * label. A parent is tested before its children, so the outermost clickable node wins. The !!
     * makes the test fail if nothing matches.
     */
    private fun clickText(activity: MainActivity, label: String) {
        val root = Shell.root(activity)!!.semanticsOwner.unmergedRootSemanticsNode
        fun find(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsActions.OnClick) != null &&
                (n.children + n).any { c -> c.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
            ) n else n.children.firstNotNullOfOrNull { find(it) }
        find(root)!!.config[SemanticsActions.OnClick].action!!.invoke()
        Shell.idle()
    }

    @Test
    fun pageLifecycleHidesCoverAndInjectsScripts() {
        val activity = Shell.launch().get()
        val client = shadowOf(Shell.webView(activity)).webViewClient
        val view = mock(WebView::class.java)
        // The real client gets a mock view, so every script it evaluates during the page lifecycle
        // can be captured with evaluated().
        client.onPageStarted(view, "https://page.example/fr/web", null)
        client.onPageFinished(view, "https://page.example/fr/web")
        Thread.sleep(1300) // the cover's minimum time runs on the real clock
        Shell.idle()
        val ui = activity.old6UiText()
        // The hero tagline is part of the cover; once it is gone from the texts, the cover has
        // been hidden.
        assertFalse(ui.heroTagline in Shell.texts(activity))
        val scripts = evaluated(view)
        // The bridge installer is found by its guard marker. It must advertise all three native
        // providers as JSON fields.
        val bridge = scripts.first { "__old6AndroidBridgeInstalled" in it }
        assertTrue("\"provider\":\"google-play-billing\"" in bridge)
        assertTrue("\"provider\":\"google-play-in-app-updates\"" in bridge)
        assertTrue("\"provider\":\"wechat-sdk-android\"" in bridge)
        assertTrue(scripts.any { "__old6BlobShimInstalled" in it })
        assertTrue(scripts.any { "data-old6-android-shell" in it })
    }

    @Test
    fun mainFrameErrorShowsRecoveryAndRetriesOnButtonNetworkResumeAndNewRenderer() {
        val controller = Shell.launch()
        val activity = controller.get()
        val webView = Shell.webView(activity)
        val client = shadowOf(webView).webViewClient
        val ui = activity.old6UiText()
        val failed = "https://page.example/fr/web/threads"
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        // INTERNET is always added. VALIDATED is added only on request: an unvalidated network
        // gives the connection-lost wording, a validated one gives the restoring wording.
        fun connect(validated: Boolean) = shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                if (validated) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
        )
        // Loading about:blank first moves lastLoadedUrl away from the failed URL. A later
        // assertion that equals the failed URL therefore proves a new reload, not a leftover
        // value.
        fun fail() {
            webView.loadUrl("about:blank")
            client.onReceivedError(webView, request(failed), error)
            Shell.idle()
        }
        // A subresource error leaves the page alone.
        connect(validated = false)
        client.onReceivedError(webView, request("https://page.example/a.png", mainFrame = false), error)
        Shell.idle()
        assertFalse(ui.connectionLostTitle in Shell.texts(activity))

        // The network is still unvalidated here, so a main-frame error shows the connection-lost
        // title and message.
        fail()
        assertTrue(Shell.texts(activity).containsAll(listOf(ui.connectionLostTitle, ui.connectionLostMessage)))
        // Retry reloads the URL that failed and removes the overlay.
        clickText(activity, ui.retryLabel)
        assertEquals(failed, shadowOf(webView).lastLoadedUrl)
        assertFalse(ui.connectionLostTitle in Shell.texts(activity))

        // The network comes back while the error shows: the page is retried.
        fail()
        connect(validated = true)
        // The test calls onAvailable on each registered callback itself, then checks that the
        // failed page was reloaded.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        Shell.idle()
        assertEquals(failed, shadowOf(webView).lastLoadedUrl)

        // Online, the overlay says the page is restoring; a resume retries it.
        fail()
        // The network is validated since the step above, so the same failure now shows the
        // restoring variant.
        assertTrue(Shell.texts(activity).containsAll(listOf(ui.pageRestoringTitle, ui.refreshNow)))
        // pause().resume() takes the activity through onPause and onResume; the resume alone has
        // to trigger the reload.
        controller.pause().resume()
        Shell.idle()
        assertEquals(failed, shadowOf(webView).lastLoadedUrl)

        // A server error on the main frame shows the overlay as well.
        client.onReceivedHttpError(webView, request(failed), android.webkit.WebResourceResponse("text/html", "utf-8", 503, "Down", null, null))
        Shell.idle()
        assertTrue(ui.pageRestoringTitle in Shell.texts(activity))

        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // In the Android API, returning true from onRenderProcessGone means the app handled the
        // dead renderer; otherwise the app process is killed.
        assertTrue(client.onRenderProcessGone(webView, gone))
        Shell.idle()
        // The crashed WebView is replaced by a new instance, and the bridges are registered again
        // on that new instance.
        val replacement = Shell.webView(activity)
        assertNotSame(webView, replacement)
        assertTrue(shadowOf(replacement).getJavascriptInterface("Old6BillingBridge") != null)
    }

    @Test
    fun deepLinkSavesTokenAndReloadsEntry() {
        // A token in the auth-complete deep link is stored when the activity launches with that
        // intent.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("old6webapp://auth-complete?token=first"))
        val activity = Shell.launch(link).get()
        assertEquals("first", prefsToken())

        val controller = Shell.launch()
        val webView = Shell.webView(controller.get())
        // Loading another page first makes any later reload visible through lastLoadedUrl.
        webView.loadUrl("https://page.example/other")
        // A link without a token changes nothing: the URL stays on the other page and the earlier
        // token is kept.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("old6webapp://auth-complete")))
        Shell.idle()
        assertEquals("https://page.example/other", shadowOf(webView).lastLoadedUrl)
        assertEquals("first", prefsToken())
        // A new token replaces the old one and reloads the locale's entry path, for example
        // "/fr/web" when the path segment is "fr".
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("old6webapp://auth-complete?token=second")))
        Shell.idle()
        assertEquals("second", prefsToken())
        assertEquals("/${activity.old6Locale().pathSegment}/web", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun sessionTokenFromPageIsRestoredAndBlankClearsIt() {
        // Surrounding whitespace is trimmed before the token is stored: "  page-token " is saved
        // as "page-token".
        share(Shell.launch().get()).setSessionToken("  page-token ")
        Shell.idle()
        assertEquals("page-token", prefsToken())
        // This cookie is set only so that its removal by the blank token below can be checked.
        CookieManager.getInstance().setCookie("https://page.example", "a=1")
        val again = Shell.launch().get()
        // The restored session reaches the bridges: billing checks the request, not the sign-in.
        val billing = shadowOf(Shell.webView(again)).getJavascriptInterface("Old6BillingBridge") as NativeBillingBridge
        // The empty second argument makes the request incomplete. The expected message (store,
        // feature or subscription period information is missing) shows that the request was
        // checked, not rejected as signed out.
        billing.purchaseAddon("restored", "", "PRO", "MONTHLY")
        // Finds the script posted for callback id "restored" and takes the JSON between "var
        // result = " and ";\n". If the marker is missing, the text is empty.
        val checked = Shell.posted(Shell.webView(again), "restored") { it.substringAfter("var result = ", "").substringBefore(";\n") }
        assertEquals("缺少门店、功能或订阅周期信息。", checked.getString("message"))
        // A blank token removes both the saved preference and the cookie set above.
        share(again).setSessionToken(" ")
        Shell.idle()
        assertNull(prefsToken())
        assertNull(CookieManager.getInstance().getCookie("https://page.example"))
    }

    @Test
    fun shareSendsTextAndUrlAndNothingWhenBlank() {
        val activity = Shell.launch().get()
        // Blank text means no share intent is started at all.
        share(activity).share("Title", "", null)
        assertNull(shadowOf(activity).nextStartedActivity)
        // Text and URL are joined with one space, the title becomes EXTRA_SUBJECT, and the send
        // intent is wrapped in a chooser.
        share(activity).share("Title", "hello", "https://page.example/x")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("hello https://page.example/x", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun downloadQueuesRequestAndBlobGoesThroughPage() {
        val activity = Shell.launch().get()
        val ui = activity.old6UiText()
        // An https download is queued once in DownloadManager and confirmed by a toast that names
        // the file.
        share(activity).download("https://page.example/files/report.pdf", "report.pdf", "application/pdf")
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        assertEquals(ui.downloadStarted("report.pdf"), ShadowToast.getTextOfLatestToast())

        val webView = Shell.webView(activity)
        // A blob: URL is not queued, so the request count stays at 1. Instead a script is
        // evaluated in the page that carries the blob URL as a quoted JSON string and refers to
        // downloadBase64.
        shadowOf(webView).downloadListener.onDownloadStart("blob:https://page.example/123", "ua", "", "image/png", 10)
        Shell.idle()
        assertEquals(1, dm.requestCount)
        val js = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(JSONObject.quote("blob:https://page.example/123") in js && "downloadBase64" in js)
    }

    @Test
    fun downloadBase64SavesBytesOrReportsFailure() {
        val activity = Shell.launch().get()
        val ui = activity.old6UiText()
        share(activity).downloadBase64("data:text/plain;base64,aGVsbG8=", "hello.txt", null)
        val toast = ShadowToast.getTextOfLatestToast()
        // Either outcome is accepted. With the app-storage prefix, the rest of the toast is a file
        // path whose contents must read "hello".
        if (toast.startsWith(ui.savedToAppStoragePrefix)) {
            assertEquals("hello", File(toast.removePrefix(ui.savedToAppStoragePrefix)).readText())
        } else {
            assertEquals(ui.savedToDownloads("hello.txt"), toast)
        }
        // A one-character payload cannot be decoded as base64, so the failure toast is shown.
        share(activity).downloadBase64("data:text/plain;base64,A", "bad.txt", null)
        assertEquals(ui.downloadFailed, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun appInfoAndSafeArea() {
        val activity = Shell.launch().get()
        val info = JSONObject(share(activity).getAppInfo())
        assertEquals("android", info.getString("platform"))
        assertEquals(34, info.getInt("versionCode"))
        assertEquals("version 1.34", info.getString("versionName"))
        // The top safe-area inset reads 0 in this test environment.
        assertEquals(0, share(activity).getSafeAreaTop())
    }

    /**
     * Records whether the shell granted or denied the request, so the test can check it later. The
     * origin is fixed.
     */
    private class Permission(private val wanted: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://page.example")
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun cameraIsGrantedWhenPermittedAskedOtherwiseAndOthersDenied() {
        val activity = Shell.launch().get()
        val chrome = shadowOf(Shell.webView(activity)).webChromeClient
        val video = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)

        val audio = Permission(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        // Audio capture is denied at once, without asking for a permission.
        chrome.onPermissionRequest(audio)
        Shell.idle()
        assertTrue(audio.denied)

        // Without the CAMERA permission, a video request makes the activity ask for CAMERA. A
        // denied result for request code 1002 then denies the web request.
        val asked = Permission(video)
        chrome.onPermissionRequest(asked)
        Shell.idle()
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        activity.onRequestPermissionsResult(1002, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(asked.denied)

        // Android allows one permission request at a time per activity: the next one asks anew.
        val other = Shell.launch().get()
        val askedAgain = Permission(video)
        shadowOf(Shell.webView(other)).webChromeClient.onPermissionRequest(askedAgain)
        Shell.idle()
        // Granting CAMERA grants the web request exactly the resources it asked for.
        other.onRequestPermissionsResult(1002, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertArrayEquals(video, askedAgain.granted)

        // Once CAMERA is granted app-wide, the first activity grants the request without asking
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val permitted = Permission(video)
        chrome.onPermissionRequest(permitted)
        Shell.idle()
        assertArrayEquals(video, permitted.granted)
    }

    /**
     * The mode follows the multiple flag. The accept types are passed as given, so the shell has
     * to normalise them itself.
     */
    private class Params(private val types: Array<String>, private val multiple: Boolean) : WebChromeClient.FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    private fun choose(activity: MainActivity, params: Params, resultCode: Int, data: Intent?): Pair<Intent, Array<Uri>?> {
        // Starts as an empty array, not null. A null result therefore proves the callback was
        // called with null, not that it was skipped.
        var received: Array<Uri>? = arrayOf()
        val callback = ValueCallback<Array<Uri>?> { received = it }
        assertTrue(shadowOf(Shell.webView(activity)).webChromeClient.onShowFileChooser(Shell.webView(activity), callback, params))
        // The started intent is a chooser. The content intent sits in its EXTRA_INTENT, which is
        // what this helper returns together with the URIs received.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        return started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! to received
    }

    @Test
    fun fileChooserNormalisesTypesAndReturnsChosenUris() {
        val activity = Shell.launch().get()
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")
        val clip = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        val (images, uris) = choose(activity, Params(arrayOf(".JPG, image/png", "video/mp4"), true), Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(Intent.ACTION_GET_CONTENT, images.action)
        assertEquals("image/*", images.type)
        assertArrayEquals(arrayOf("image/jpeg", "image/png"), images.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(images.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertArrayEquals(arrayOf(a, b), uris)

        // With one type, that type becomes the intent type and EXTRA_MIME_TYPES is left out. The
        // single result is read from EXTRA_STREAM.
        val (single, one) = choose(activity, Params(arrayOf(".webp"), false), Activity.RESULT_OK, Intent().putExtra(Intent.EXTRA_STREAM, b))
        assertEquals("image/webp", single.type)
        assertFalse(single.hasExtra(Intent.EXTRA_MIME_TYPES))
        assertArrayEquals(arrayOf(b), one)

        val (any, cancelled) = choose(activity, Params(arrayOf("application/pdf", ""), false), Activity.RESULT_CANCELED, null)
        assertEquals("*/*", any.type)
        assertNull(cancelled)
    }

    @Test
    fun backGoesBackInHistoryElseFinishes() {
        val activity = Shell.launch().get()
        val webView = shadowOf(Shell.webView(activity))
        // When the page has history, back calls goBack once and the activity keeps running;
        // without history, the activity finishes.
        webView.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        webView.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sessionCookieIsReadOnlyFromItsOwnName() {
        // Only a pair named exactly __session counts: "x__session" does not match. A blank value
        // or an empty header gives null.
        assertEquals("abc", extractSessionCookie("a=1; __session=abc; b=2"))
        assertEquals("abc", extractSessionCookie("__session=abc"))
        assertNull(extractSessionCookie("x__session=abc"))
        assertNull(extractSessionCookie("__session= ; a=1"))
        assertNull(extractSessionCookie(""))
    }
}
