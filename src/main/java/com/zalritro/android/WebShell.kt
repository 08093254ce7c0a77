/*
 * Runs a web app inside a full-screen WebView hosted by Compose, with an animated loading cover, a
 * network recovery screen, file downloads and localized UI text. WebShell owns a set of mutable
 * state holders (loading, loadSequence, progress, mainFrameLoadError, lastRequestedUrl,
 * webViewRef, webViewGeneration) and passes them to the client, callback and lifecycle helpers. It
 * then decides from those same values whether LoadingHero or NetworkRecoveryOverlay covers the
 * page. Regular downloads go to the system DownloadManager through enqueueDownload. blob: and
 * data: downloads are read inside the page, using the blob map that injectBlobShim records, and
 * are handed back as base64 to Old6Bridge.downloadBase64. The locale helpers pick one of three
 * text sets and the URL locale segment that the composable and the download helpers show.
 */
package com.zalritro.android

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.zalritro.android.billing.NativeBillingBridge
import com.zalritro.android.billing.buildOld6BridgeAugmentationScript
import com.zalritro.android.update.NativeAppUpdateBridge
import com.zalritro.android.wechat.NativeWechatAuthBridge
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Full-screen cover shown while pages load. Every looping motion comes from one infinite
 * transition, so it runs only while this composable is in composition. The title and subtitle fade
 * and slide in once, driven by the reveal flag.
 */
@Composable
private fun LoadingHero(text: Old6UiText) {
    val infinite = rememberInfiniteTransition(label = "loadingHero")
    // Moves between 0 and 1 over 9 s and back again because the repeat mode is Reverse, so the
    // top-left glow drifts back and forth instead of jumping.
    val glowShiftX by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(9000, easing = LinearEasing), repeatMode = RepeatMode.Reverse),
        label = "glowShiftX"
    )
    // Has a different period from glowShiftX (7 s against 9 s), so the glow's path traces a
    // changing loop rather than a straight line.
    val glowShiftY by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(7000, easing = LinearEasing), repeatMode = RepeatMode.Reverse),
        label = "glowShiftY"
    )
    // Restarts from 0 after 14 s. The grid offset equals exactly one spacing when this reaches 1,
    // so the jump back to 0 draws the same lines and the scroll looks continuous.
    val gridShift by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(14000, easing = LinearEasing),repeatMode = RepeatMode.Restart),
        label = "gridShift"
    )
    // Shares its 2600 ms period and Restart mode with ringAlpha, so the ring is fully faded out
    // exactly when it reaches its largest scale and snaps back small.
    val ringScale by infinite.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.28f,
        animationSpec = infiniteRepeatable(animation = tween(2600, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "ringScale"
    )
    val ringAlpha by infinite.animateFloat(
        initialValue = 0.45f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(animation = tween(2600, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "ringAlpha"
    )
    // The second ring uses a longer 3400 ms period than the first, so the two pulses drift in and
    // out of phase with each other.
    val ringScale2 by infinite.animateFloat(
        initialValue = 1.02f,
        targetValue = 1.42f,
        animationSpec = infiniteRepeatable(animation = tween(3400, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "ringScale2"
    )
    val ringAlpha2 by infinite.animateFloat(
        initialValue = 0.35f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(animation = tween(3400, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "ringAlpha2"
    )
    // Goes from 0 to 1 every 4.2 s and drives the band position in the bottom scan line.
    val scanShift by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(4200, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "scanShift"
    )
    // Completes one cycle every 1.2 s and sets the number of dots after the connecting label.
    val dotPhase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1200, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "dotPhase"
    )

    // Starts false, and the LaunchedEffect keyed on Unit flips it to true once after the first
    // composition. That change gives the animateFloatAsState values below a target to animate
    // toward, from hidden and shifted to visible and in place.
    var reveal by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { reveal = true }
    val titleAlpha by animateFloatAsState(if (reveal) 1f else 0f, animationSpec = tween(900), label = "titleAlpha")
    val titleOffset by animateFloatAsState(if (reveal) 0f else 10f, animationSpec = tween(900), label = "titleOffset")
    // The subtitle and tagline start 80 ms after the title and take 200 ms longer, so they settle
    // just after it.
    val subAlpha by animateFloatAsState(if (reveal) 1f else 0f, animationSpec = tween(1100, delayMillis = 80), label = "subAlpha")
    val subOffset by animateFloatAsState(if (reveal) 0f else 12f, animationSpec = tween(1100, delayMillis = 80), label = "subOffset")

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B2F5B)),
        contentAlignment = Alignment.TopStart
    ) {
        // Maps 0..1 to a dp offset: x spans -30..30 and y spans -35..35, so a shift of 0.5 gives
        // 0. The bottom-right glow uses 1 - shift, so it moves opposite to the top-left one, with
        // x in -25..25 and y in -30..30.
        val glowLeft = glowShiftX * 60f - 30f
        val glowTop = glowShiftY * 70f - 35f
        val glowRightX = (1f - glowShiftX) * 50f - 25f
        val glowRightY = (1f - glowShiftY) * 60f - 30f

        // A soft circular glow. The gradient radius must be in pixels, so 220 dp is converted with
        // the current density.
        Box(
            modifier = Modifier
                .size(260.dp)
                .offset(x = glowLeft.dp, y = glowTop.dp)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            Color(0xFF7DD3FC).copy(alpha = 0.26f),
                            Color.Transparent
                        ),
                        radius = with(LocalDensity.current) { 220.dp.toPx() }
                    )
                )
        )
        Box(
            modifier = Modifier
                .size(220.dp)
                .align(Alignment.BottomEnd)
                .offset(x = glowRightX.dp, y = glowRightY.dp)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            Color(0xFF38BDF8).copy(alpha = 0.18f),
                            Color.Transparent
                        ),
                        radius = with(LocalDensity.current) { 180.dp.toPx() }
                    )
                )
        )
        // The layer alpha of 0.08 multiplies the line alpha of 0.12, which leaves the grid barely
        // visible over the dark background.
        Canvas(modifier = Modifier.fillMaxSize().alpha(0.08f)) {
            val spacing = 36.dp.toPx()
            val colorLine = Color(0xFF0F172A).copy(alpha = 0.12f)
            // The x offset grows with gridShift while the y offset shrinks, so the grid drifts
            // right and up. Drawing starts one spacing before 0 and ends one spacing past the edge
            // so that no gap shows at any shift. For example, with a 100 px spacing and a shift of
            // 0.3, vertical lines fall at -70, 30, 130 and so on.
            val ox = gridShift * spacing
            val oy = (1f - gridShift) * spacing
            var x = ox - spacing
            while (x < size.width + spacing) {
                drawLine(colorLine, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
                x += spacing
            }
            var y = oy - spacing
            while (y < size.height + spacing) {
                drawLine(colorLine, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
                y += spacing
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Children are stacked in order: two pulsing rings, a light rounded tile, then the
            // logo on top. graphicsLayer scales the rings past the 128 dp box without changing
            // layout.
            Box(modifier = Modifier.size(128.dp), contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .graphicsLayer(scaleX = ringScale, scaleY = ringScale, alpha = ringAlpha)
                        .border(
                            width = 1.2.dp,
                            color = Color(0xFF38BDF8).copy(alpha = 0.7f),
                            shape = CircleShape
                        )
                )
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .graphicsLayer(scaleX = ringScale2, scaleY = ringScale2, alpha = ringAlpha2)
                        .border(
                            width = 1.dp,
                            color = Color(0xFF0EA5E9).copy(alpha = 0.45f),
                            shape = CircleShape
                        )
                )
                Box(
                    modifier = Modifier
                        .size(104.dp)
                        .clip(RoundedCornerShape(28.dp))
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(
                                    Color(0xFFEFF6FF),
                                    Color(0xFFF8FAFF)
                                )
                            )
                        )
                )
                Image(
                    painter = painterResource(id = R.drawable.old6_logo),
                    contentDescription = "Old-6",
                    modifier = Modifier.size(86.dp)
                )
            }

            Spacer(modifier = Modifier.height(16.dp))
            // alpha and offset read the reveal animations, so only the drawing changes and the
            // Column layout stays fixed while the title slides.
            Text(
                text = text.heroTitle,
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier
                    .alpha(titleAlpha)
                    .offset(y = titleOffset.dp)
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "",
                color = Color(0xFFBAE6FD),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .alpha(subAlpha)
                    .offset(y = subOffset.dp)
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = text.heroTagline,
                color = Color(0xFFE0F2FE),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .alpha(subAlpha)
                    .offset(y = subOffset.dp)
            )

            Spacer(modifier = Modifier.height(18.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color(0xFF0EA5E9),
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.width(10.dp))
                // dotPhase * 3 lies in 0..3, so toInt gives 0, 1 or 2, or 3 only at exactly 1.0; %
                // 4 keeps the result within 0..3. For example, a phase of 0.5 gives 1.5, which
                // becomes one dot.
                val dots = ((dotPhase * 3f).toInt() % 4)
                Text(
                    text = text.connectingLabel + ".".repeat(dots),
                    color = Color(0xFFBAE6FD),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }

        // Scan line along the bottom edge
        Canvas(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(3.dp)
        ) {
            // The band is a quarter of the width and travels from fully off the left edge to fully
            // off the right edge. With a width of 400 px, x goes from -100 at shift 0 to 400 at
            // shift 1. The gradient start and end move with the band, so its center stays
            // brightest.
            val bandWidth = size.width * 0.25f
            val x = (scanShift * (size.width + bandWidth)) - bandWidth
            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color(0xFF38BDF8).copy(alpha = 0.5f),
                        Color.Transparent
                    ),
                    start = Offset(x, 0f),
                    end = Offset(x + bandWidth, 0f)
                ),
                topLeft = Offset(x, 0f),
                size = Size(bandWidth, size.height)
            )
        }
    }
}

/**
 * Hands an http(s) URL to the system DownloadManager, which saves it under the public Downloads
 * folder and shows a notification that remains after completion. blob: and data: URLs return
 * silently at once, because the WebView download listener routes them through page script instead.
 * Any exception, including a missing DownloadManager service, ends in a failure toast and is not
 * rethrown.
 */
internal fun enqueueDownload(
    activity: ComponentActivity,
    url: String,
    filename: String?,
    mimeType: String?,
    userAgent: String?
) {
    val text = activity.old6UiText()
    try {
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            return
        }
        Log.i("Old6Download", "enqueue url=$url name=$filename mime=$mimeType")
        // Guessed without a content disposition, and used only when the caller's filename is null
        // or blank.
        val fallbackName = URLUtil.guessFileName(url, null, mimeType)
        val finalName = filename?.takeIf { it.isNotBlank() } ?: fallbackName

        // If mimeType is null, the request falls back to application/octet-stream.
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(finalName)
            .setDescription(text.downloadInProgress)
            .setMimeType(mimeType ?: "application/octet-stream")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, finalName)

        // The WebView's user agent and cookies for this URL are copied onto the request, so the
        // server sees the same client and session as the page that started the download.
        if (!userAgent.isNullOrBlank()) {
            request.addRequestHeader("User-Agent", userAgent)
        }

        val cookie = CookieManager.getInstance().getCookie(url)
        if (!cookie.isNullOrBlank()) {
            request.addRequestHeader("Cookie", cookie)
        }

        // The !! throws if the service is unavailable, and the catch below turns that into the
        // failure toast.
        activity.getSystemService(DownloadManager::class.java)!!.enqueue(request)
        Toast.makeText(activity, text.downloadStarted(finalName), Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(activity, text.downloadFailed, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Writes an in-memory file to storage and reports the result with a toast. On Android Q and later
 * it first tries MediaStore Downloads. Otherwise, or when the MediaStore insert returns null, it
 * writes to the app's own external Downloads directory, or to filesDir when that directory is
 * unavailable. Any exception is logged and shown as a download failure.
 */
internal fun saveBytes(
    activity: ComponentActivity,
    bytes: ByteArray,
    filename: String,
    mimeType: String
) {
    val text = activity.old6UiText()
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, filename)
                put(MediaStore.Downloads.MIME_TYPE, mimeType)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                // The row is inserted with IS_PENDING set to 1 and cleared only after the bytes
                // are written. Other apps therefore do not see a partly written file.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val uri = activity.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            if (uri != null) {
                activity.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                val done = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                activity.contentResolver.update(uri, done, null, null)
                Log.i("Old6Download", "saved to MediaStore uri=$uri name=$filename")
                Toast.makeText(activity, text.savedToDownloads(filename), Toast.LENGTH_SHORT).show()
                return
            }
        }

        // getExternalFilesDir returns null when external storage is unavailable, and filesDir then
        // takes its place. A file with the same name in that directory is overwritten.
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: activity.filesDir
        val file = File(dir, filename)
        file.outputStream().use { it.write(bytes) }
        Log.i("Old6Download", "saved to app dir path=${file.absolutePath}")
        Toast.makeText(activity, text.savedToAppStorage(file.absolutePath), Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Log.e("Old6Download", "saveBytes failed", e)
        Toast.makeText(activity, text.downloadFailed, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Wraps URL.createObjectURL so the page records each blob under the object URL it gets, and
 * exposes __old6GetBlob for later lookup. The download script run by the WebView listener uses
 * that lookup to read the blob. An unknown URL yields null, and the script then falls back to
 * fetch. The install flag stops a second injection in the same window from wrapping the wrappers
 * again.
 */
internal fun injectBlobShim(view: WebView) {
    val js = """
        (function() {
          try {
            if (window.__old6BlobShimInstalled) return;
            window.__old6BlobShimInstalled = true;
            const _create = URL.createObjectURL;
            const _revoke = URL.revokeObjectURL;
            const map = {};
            URL.createObjectURL = function(blob) {
              const url = _create(blob);
              map[url] = blob;
              return url;
            };
            URL.revokeObjectURL = function(url) {
              setTimeout(function(){
                delete map[url];
                _revoke(url);
              }, 3000);
            };
            window.__old6GetBlob = function(url) {
              return map[url] || null;
            };
          } catch (e) {}
        })();
    """.trimIndent()
    view.evaluateJavascript(js, null)
}

/**
 * Runs only when old6IsWebExperience is true. Each call restyles the root and body for native
 * vertical scrolling and publishes the safe-area top from Old6Bridge.getSafeAreaTop, if present,
 * as an attribute and a CSS variable. The prefetch part sits behind a window flag, so it runs at
 * most once per page window. It warms three same-origin URLs using the locale found at the start
 * of the path (/fr/web/... gives fr; no zh, en or fr prefix gives zh). It starts when the browser
 * is idle, or after 1.5 s at most, or after 700 ms where requestIdleCallback is missing. Fetch
 * errors are ignored.
 */
internal fun injectWebShellPerformanceHints(view: WebView) {
    if (!old6IsWebExperience()) return
    val js = """
        (function() {
          try {
            document.documentElement.setAttribute('data-old6-android-shell', '1');
            var safeTop = 0;
            try {
              safeTop = Math.max(0, Number(window.Old6Bridge && window.Old6Bridge.getSafeAreaTop
                ? window.Old6Bridge.getSafeAreaTop()
                : 0) || 0);
            } catch (_) {}
            document.documentElement.setAttribute(
              'data-old6-native-insets',
              safeTop > 0 ? 'overlay' : 'contained'
            );
            document.documentElement.style.setProperty('--old6-native-safe-top', safeTop + 'px');
            document.documentElement.style.background = '#f7f8f4';
            document.documentElement.style.overflowY = 'auto';
            document.documentElement.style.height = 'auto';
            document.documentElement.style.touchAction = 'pan-y';
            document.documentElement.style.overscrollBehaviorY = 'auto';
            if (document.body) {
              document.body.style.background = '#f7f8f4';
              document.body.style.overflowY = 'auto';
              document.body.style.height = 'auto';
              document.body.style.touchAction = 'pan-y';
              document.body.style.overscrollBehaviorY = 'auto';
            }
            if (window.__old6AndroidPerfHintsInstalled) return;
            window.__old6AndroidPerfHintsInstalled = true;

            var warm = function() {
              try {
                var match = location.pathname.match(/^\/(zh|en|fr)(?=\/|$)/);
                var locale = match ? match[1] : 'zh';
                var urls = [
                  '/' + locale + '/web/threads',
                  '/api/web-shell/ideas?sort=focus&limit=14',
                  '/api/web-shell/messages/summary'
                ];
                urls.forEach(function(url) {
                  try {
                    fetch(url, {
                      credentials: 'include',
                      cache: 'force-cache',
                      priority: 'low'
                    }).catch(function(){});
                  } catch (_) {}
                });
              } catch (_) {}
            };

            if ('requestIdleCallback' in window) {
              requestIdleCallback(warm, { timeout: 1500 });
            } else {
              setTimeout(warm, 700);
            }
          } catch (_) {}
        })();
    """.trimIndent()
    view.evaluateJavascript(js, null)
}

/**
 * Hosts the WebView and its JS bridges, and decides which overlay covers it. Each load entry point
 * (token injection, external navigation, retry) resets the same set of state holders in the same
 * order: clear the error, set loading, bump loadSequence, zero progress and record
 * lastRequestedUrl. Only then does it load.
 */
@Composable
internal fun WebShell(
    sessionToken: String?,
    forceInjectToken: Boolean = false,
    onTokenInjected: () -> Unit = {},
    externalNavigationUrl: String? = null,
    onExternalNavigationConsumed: () -> Unit = {},
    onSessionTokenUpdated: (String) -> Unit = {},
    onSessionCookieDetected: (String) -> Unit = {}
) {
    val context = LocalContext.current as ComponentActivity
    val configuration = LocalConfiguration.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The billing bridge is built once in the WebView factory. Reading this state through
    // WebShellSessionTokenProvider lets it see the newest token after later recompositions.
    val latestSessionToken = rememberUpdatedState(sessionToken.orEmpty())
    // Both values are recomputed when the configuration changes, such as a language switch, so the
    // overlay text and the entry URL follow the new locale.
    val text = remember(configuration) { context.old6UiText() }
    val localeSegment = remember(configuration) { context.old6Locale().pathSegment }
    val baseUrl = "".trimEnd()
    val entryPath = "/web"
    val postAuthUrl = remember(baseUrl, localeSegment) {
        buildEntryUrl(baseUrl, entryPath, localeSegment)
    }

    // Holds the current WebView. It is null until the factory finishes, so every use goes through
    // ?. and does nothing before that point.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val loading = remember { mutableStateOf(true) }
    val loadingOverlayVisible = remember { mutableStateOf(true) }
    val firstPageCompleted = remember { mutableStateOf(false) }
    val minimumLoadingVisible = remember { mutableStateOf(false) }
    // Incremented on every new load. It restarts the overlay effect even when loading is already
    // true from an earlier load.
    val loadSequence = remember { mutableIntStateOf(0) }
    val progress = remember { mutableIntStateOf(0) }
    val mainFrameLoadError = remember { mutableStateOf(false) }
    // Seeded from a one-time synchronous check. After that, the network callback and the lifecycle
    // observer receive this holder.
    val networkAvailable = remember { mutableStateOf(isNetworkAvailable(context)) }
    // Serves as the key around AndroidView, so a new value throws away the current WebView and
    // builds a new one with fresh bridges.
    val webViewGeneration = remember { mutableIntStateOf(0) }
    // Starts empty. The first non-blank value comes from the postAuthUrl effect or from the first
    // load entry point to run. Retry and a recreated WebView both load this value.
    val lastRequestedUrl = remember { mutableStateOf("") }
    // The bridge's script callback posts onto the WebView through WebShellScriptRunnable. When no
    // WebView exists, the ?. drops the script.
    val appUpdateBridge = remember(context) {
        NativeAppUpdateBridge(context) { script ->
            webViewRef.value?.post(WebShellScriptRunnable(script, webViewRef))
        }
    }

    // Stores the bridge on the hosting MainActivity. The returned WebShellDisposable runs when the
    // context or bridge changes or the composable leaves.
    DisposableEffect(context, appUpdateBridge) {
        (context as? MainActivity)?.appUpdateBridgeRef = appUpdateBridge
        WebShellDisposable(context, appUpdateBridge)
    }

    // Only a blank value is filled. A later change of postAuthUrl after a locale switch does not
    // overwrite a page the user has already navigated to.
    LaunchedEffect(postAuthUrl) {
        if (lastRequestedUrl.value.isBlank()) {
            lastRequestedUrl.value = postAuthUrl
        }
    }

    // After 1200 ms this allows the cover to hide. Until then the overlay condition below keeps
    // LoadingHero shown, even if the page finished sooner.
    LaunchedEffect(Unit) {
        delay(1200)
        minimumLoadingVisible.value = true
    }

    // Decides when the cover follows the loading state. A change to any of the three keys cancels
    // the running effect and starts it again. For a later load that ends within 300 ms, the
    // delay(450) is cancelled when loading turns false, and the restarted effect takes the first
    // branch, so a quick load never shows the cover.
    LaunchedEffect(loadSequence.intValue, loading.value, firstPageCompleted.value) {
        if (!loading.value) {
            loadingOverlayVisible.value = false
            return@LaunchedEffect
        }

        // On first startup, keep the branded cover visible until the first real page render.
        if (!firstPageCompleted.value) {
            loadingOverlayVisible.value = true
            return@LaunchedEffect
        }

        // Later loads only show the cover if they are still running after a short delay.
        loadingOverlayVisible.value = false
        delay(450)
        // Re-reads loading after the delay, so the cover appears only if the load is still running
        // 450 ms later.
        loadingOverlayVisible.value = loading.value
    }

    // Writes the session cookie when the caller forces it or when no __session cookie exists yet.
    // It then reloads the entry URL so the page starts with the new session. Max-Age 2592000 is 30
    // days in seconds. flush persists the cookie before the load. When the token is null or blank,
    // nothing happens and onTokenInjected is not called.
    LaunchedEffect(sessionToken, forceInjectToken) {
        if (sessionToken.isNullOrBlank()) return@LaunchedEffect
        val cookieManager = CookieManager.getInstance()
        val existingCookie = cookieManager.getCookie(baseUrl) ?: ""
        val hasSessionCookie = existingCookie.contains("__session=")
        val shouldInject = forceInjectToken || !hasSessionCookie
        if (shouldInject) {
            val cookie =
                "__session=$sessionToken; Path=/; Max-Age=2592000; Secure; SameSite=Lax"
            cookieManager.setCookie(baseUrl, cookie)
            cookieManager.flush()
            mainFrameLoadError.value = false
            loading.value = true
            loadSequence.intValue += 1
            progress.intValue = 0
            lastRequestedUrl.value = postAuthUrl
            webViewRef.value?.loadUrl(postAuthUrl)
        }
        // When forceInjectToken is true, shouldInject was also true, so this callback always
        // follows a completed cookie write and load request.
        if (forceInjectToken) onTokenInjected()
    }

    // Loads an outside URL after trimming it, and ignores it when blank. The consumed callback
    // runs even when no WebView exists yet. The target is already stored in lastRequestedUrl, so
    // the factory loads it as the initial URL.
    LaunchedEffect(externalNavigationUrl) {
        val target = externalNavigationUrl?.trim().orEmpty()
        if (target.isBlank()) return@LaunchedEffect
        mainFrameLoadError.value = false
        loading.value = true
        loadSequence.intValue += 1
        progress.intValue = 0
        lastRequestedUrl.value = target
        webViewRef.value?.post(WebShellLoadUrlRunnable(target, webViewRef))
        onExternalNavigationConsumed()
    }

    // Reloads when the WebView already shows the target URL, otherwise loads it. The target is the
    // last requested URL, or the entry URL when none was recorded. The work is posted to the
    // WebView, so with no WebView the state resets but nothing loads.
    fun retryCurrentPage() {
        val targetUrl = lastRequestedUrl.value.ifBlank { postAuthUrl }
        mainFrameLoadError.value = false
        loading.value = true
        loadSequence.intValue += 1
        progress.intValue = 0
        lastRequestedUrl.value = targetUrl
        webViewRef.value?.post {
            val currentUrl = webViewRef.value?.url.orEmpty()
            if (currentUrl == targetUrl && currentUrl.isNotBlank()) {
                webViewRef.value?.reload()
            } else {
                webViewRef.value?.loadUrl(targetUrl)
            }
        }
    }
    // Long-lived callbacks read this state when they fire. They then call the closure from the
    // latest composition, not the one captured when they were registered.
    val retryCurrentPageState = rememberUpdatedState(::retryCurrentPage)

    // Registers for changes to the system's default network once per context. The disposable
    // receives the manager and the callback, so it can act on both when the effect ends.
    DisposableEffect(context) {
        val manager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = WebShellNetworkCallback(context, retryCurrentPageState, networkAvailable, mainFrameLoadError)
        manager.registerDefaultNetworkCallback(callback)
        WebShellNetworkCallbackDisposable(this, manager, callback)
    }

    // Keyed on the WebView instance as well as the owner, so a recreated WebView gets a fresh
    // observer holding the current references.
    DisposableEffect(lifecycleOwner, webViewRef.value) {
        val observer = WebShellLifecycleObserver(
            context,
            appUpdateBridge,
            retryCurrentPageState,
            webViewRef,
            networkAvailable,
            mainFrameLoadError
        )
        lifecycleOwner.lifecycle.addObserver(observer)
        WebShellLifecycleDisposable(lifecycleOwner, observer)
    }

    // Back walks the WebView history first and finishes the activity only when there is nothing to
    // go back to. With no WebView, the cast yields null and back does nothing.
    BackHandler(enabled = true) {
        val wv = webViewRef.value
        if (wv?.canGoBack() == true) {
            wv.goBack()
        } else {
            (wv?.context as? ComponentActivity)?.finish()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // A new generation value recreates the WebView together with its bridges.
        key(webViewGeneration.intValue) {
            AndroidView(
                factory = { ctx ->
                    val billingBridge = NativeBillingBridge(
                        context,
                        WebShellSessionTokenProvider(latestSessionToken),
                        WebShellBillingScriptRunner(webViewRef)
                    )
                    val wechatBridge = NativeWechatAuthBridge(context, WebShellWechatScriptRunner(webViewRef))
                    val bridgeScript = buildOld6BridgeAugmentationScript(
                        billingBridge.getBillingRuntime(),
                        appUpdateBridge.getUpdateRuntime(),
                        wechatBridge.getWechatRuntime()
                    )
                    val shellBackgroundColor = old6ShellBackgroundColor()
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        // Renders the WebView on a hardware layer. On O and later the renderer
                        // keeps important priority even when not visible, because
                        // waivedWhenNotVisible is false.
                        setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
                        }
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.databaseEnabled = true
                        // Compatibility mode lets an https page load some http subresources, such
                        // as images, that the strict mode would block.
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        settings.useWideViewPort = true
                        settings.loadWithOverviewMode = true
                        settings.setSupportZoom(false)
                        settings.builtInZoomControls = false
                        settings.displayZoomControls = false
                        // A fixed 100% text zoom keeps page text from scaling with the system font
                        // size. Zoom is also disabled above, so the page layout stays as designed.
                        settings.textZoom = 100
                        settings.defaultTextEncodingName = "utf-8"
                        settings.loadsImagesAutomatically = true
                        settings.blockNetworkImage = false
                        settings.mediaPlaybackRequiresUserGesture = false
                        settings.cacheMode = WebSettings.LOAD_DEFAULT
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            settings.safeBrowsingEnabled = true
                        }
                        settings.offscreenPreRaster = false
                        // Replaces the default user agent with a fixed string ending in
                        // Old6AppWebView, a token the page can use to detect that it runs inside
                        // this app.
                        settings.userAgentString =
                            "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Mobile Safari/537.36 Old6AppWebView"

                        CookieManager.getInstance().setAcceptCookie(true)
                        // Third-party cookies are enabled for this WebView only, so embedded
                        // content can keep its own cookies.
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                        overScrollMode = View.OVER_SCROLL_NEVER
                        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
                        isVerticalScrollBarEnabled = false
                        isHorizontalScrollBarEnabled = false
                        isNestedScrollingEnabled = true
                        setBackgroundColor(shellBackgroundColor)

                        // JS bridges exposed to the page.
                        addJavascriptInterface(
                            ShareBridge(context, onSessionTokenUpdated, WebShellWebViewProvider(webViewRef)),
                            "Old6Bridge"
                        )
                        // These names become global objects in the page, such as
                        // window.Old6BillingBridge, and page scripts must use the same names.
                        addJavascriptInterface(billingBridge, "Old6BillingBridge")
                        addJavascriptInterface(appUpdateBridge, "Old6AppUpdateBridge")
                        addJavascriptInterface(wechatBridge, "Old6WechatBridge")
                        // DownloadManager cannot fetch blob: or data: URLs, so for those a script
                        // runs in the page. It takes the blob from the shim map or fetches the
                        // URL, reads it as a data URL and passes it to Old6Bridge.downloadBase64
                        // with the guessed name and MIME type. JSONObject.quote turns each value
                        // into an escaped JS string literal, so quotes in a URL or name cannot
                        // break the script.
                        setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                            Log.i("Old6Download", "webview download url=$url mime=$mimeType")
                            if (url.startsWith("blob:") || url.startsWith("data:")) {
                                val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
                                val js = """
                                    (function() {
                                      try {
                                        var u = ${JSONObject.quote(url)};
                                        var b = (window.__old6GetBlob && window.__old6GetBlob(u)) || null;
                                        var handle = function(blob){
                                          if (!blob) return;
                                          var reader = new FileReader();
                                          reader.onload = function(){
                                            if (window.Old6Bridge && window.Old6Bridge.downloadBase64) {
                                              window.Old6Bridge.downloadBase64(reader.result, ${JSONObject.quote(filename)}, ${JSONObject.quote(mimeType ?: "")});
                                            }
                                          };
                                          reader.readAsDataURL(blob);
                                        };
                                        if (b) {
                                          handle(b);
                                        } else {
                                          fetch(u).then(function(r){ return r.blob(); }).then(handle).catch(function(){});
                                        }
                                      } catch (e) {}
                                    })();
                                """.trimIndent()
                                // Posted so the script runs after the listener callback returns,
                                // on the WebView's thread.
                                post { evaluateJavascript(js, null) }
                            } else {
                                val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
                                enqueueDownload(context, url, filename, mimeType, userAgent)
                            }
                        }

                        webChromeClient = WebShellChromeClient(10, progress, context)
                        // Receives the same state holders that WebShell reads, so any change it
                        // makes to loading, errors or progress drives the overlay logic here.
                        webViewClient = WebShellWebViewClient(
                            bridgeScript,
                            lastRequestedUrl,
                            mainFrameLoadError,
                            loading,
                            loadSequence,
                            firstPageCompleted,
                            progress,
                            context,
                            postAuthUrl,
                            networkAvailable,
                            webViewRef,
                            webViewGeneration,
                            baseUrl,
                            onSessionCookieDetected
                        )

                        // A recreated WebView resumes the last requested URL, not the entry page.
                        // The reference is set only after the first loadUrl call.
                        val initialUrl = lastRequestedUrl.value.ifBlank { postAuthUrl }
                        loadUrl(initialUrl)
                        webViewRef.value = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { view -> webViewRef.value = view }
            )
        }

        // The cover shows while a load is running and the delayed flag allows it, or during the
        // first 1200 ms in any case, and never while a load error is shown. For example, a first
        // page done at 500 ms keeps the cover until 1200 ms.
        val showLoadingOverlay =
            ((loadingOverlayVisible.value && loading.value) || !minimumLoadingVisible.value) &&
                !mainFrameLoadError.value
        if (showLoadingOverlay) {
            LoadingHero(text)
        }
        // Drawn after the WebView and the cover, so it sits on top and takes touches while the
        // error flag is set.
        if (mainFrameLoadError.value) {
            NetworkRecoveryOverlay(
                isNetworkAvailable = networkAvailable.value,
                onRetry = ::retryCurrentPage,
                text = text
            )
        }
    }

    // Keyed on Unit, so it is disposed only when WebShell leaves composition. It receives the
    // reference holder rather than a fixed WebView.
    DisposableEffect(Unit) {
        WebShellWebViewDisposable(webViewRef)
    }
}

/**
 * Shows a full white error screen. Its title, message and button label depend on whether the
 * network is available: restoring texts with a refresh label when it is, connection lost texts
 * with a retry label when it is not. Both buttons call the same onRetry.
 */
@Composable
private fun NetworkRecoveryOverlay(
    isNetworkAvailable: Boolean,
    onRetry: () -> Unit,
    text: Old6UiText
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(horizontal = 28.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(id = R.drawable.old6_logo),
                contentDescription = "Old-6",
                modifier = Modifier.size(72.dp)
            )
            Spacer(modifier = Modifier.height(18.dp))
            Text(
                text = if (isNetworkAvailable) text.pageRestoringTitle else text.connectionLostTitle,
                color = Color(0xFF0F172A),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = if (isNetworkAvailable) text.pageRestoringMessage else text.connectionLostMessage,
                color = Color(0xFF475569),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(18.dp))
            Button(onClick = onRetry) {
                Text(if (isNetworkAvailable) text.refreshNow else text.retryLabel)
            }
        }
    }
}

/**
 * Returns the __session value from a Cookie header. The name must stand at the start or follow a
 * semicolon and optional spaces, so "a=1; __session=abc; b=2" gives "abc", while "x__session=1"
 * does not match. A blank header or a value that is empty after trim gives null.
 */
internal fun extractSessionCookie(cookieHeader: String): String? {
    if (cookieHeader.isBlank()) return null
    val regex = Regex("(?:^|;\\s*)__session=([^;]+)")
    return regex.find(cookieHeader)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }
}

/**
 * Trims the entry path and accepts it when it equals /web or ends with /web. Both the performance
 * hints and the shell colors depend on this result.
 */
internal fun old6IsWebExperience(): Boolean {
    val entryPath = "/web".trim().trimEnd()
    return entryPath == "/web" || entryPath.endsWith("/web")
}

/**
 * Returns the same two colors as old6ShellBackgroundComposeColor, as Android ints: 247, 248, 244
 * is F7F8F4 and 11, 47, 91 is 0B2F5B. That second color is also the LoadingHero background, so the
 * two functions must be changed together.
 */
internal fun old6ShellBackgroundColor(): Int =
    if (old6IsWebExperience()) android.graphics.Color.rgb(247, 248, 244) else android.graphics.Color.rgb(11, 47, 91)

internal fun old6ShellBackgroundComposeColor(): Color =
    if (old6IsWebExperience()) Color(0xFFF7F8F4) else Color(0xFF0B2F5B)

/**
 * Puts the locale segment between the base URL and the entry path, and adds a leading slash to the
 * path first when it lacks one. A blank path gives base/locale with no trailing slash.
 */
private fun buildEntryUrl(baseUrl: String, entryPath: String, localeSegment: String): String {
    val safePath = if (entryPath.startsWith("/")) entryPath else "/$entryPath"
    val strippedPath = safePath.replaceFirst(Regex(""), "")
    val withLocalePathRaw = if (strippedPath.isBlank()) "" else strippedPath
    val withLocalePath = when {
        withLocalePathRaw.isBlank() -> ""
        withLocalePathRaw.startsWith("/") -> withLocalePathRaw
        else -> "/$withLocalePathRaw"
    }
    return "$baseUrl/$localeSegment$withLocalePath"
}

/**
 * Uses the first configured locale, or the JVM default when that is null, and compares its
 * lowercased language to two tags in order. Any language that matches neither tag falls through to
 * FR.
 */
internal fun Context.old6Locale(): Old6Locale {
    val locale = resources.configuration.locales[0]
    val languageTag = (locale ?: Locale.getDefault()).language.lowercase(Locale.ROOT)
    return if (languageTag == "") {
        Old6Locale.ZH
    } else if (languageTag == "") {
        Old6Locale.EN
    } else {
        Old6Locale.FR
    }
}

/**
 * Each locale passes its 16 texts by position, so a new text must be inserted at the same position
 * in all three lists. The last three entries of each list end in a separator, ready to have a name
 * or path appended.
 */
internal fun Context.old6UiText(): Old6UiText = when (old6Locale()) {
    Old6Locale.ZH -> Old6UiText(
        "OLD 6",
        "法国华人自己的平台，真实·理性·温暖，敢表达，更懂尊重！",
        "",
        "",
        "页面正在恢复",
        "网络连接已中断",
        "检测到网络已恢复，正在重新加载页面。",
        "应用从后台恢复后未能连接网络，请检查网络后重试。",
        "",
        "",
        "",
        "",
        "",
        "已开始下载：",
        "已保存到系统下载：",
        "已保存到应用目录："
    )

    Old6Locale.EN -> Old6UiText(
        "OLD 6",
        "A platform for the Chinese community in France: real, thoughtful, warm, expressive, and respectful.",
        "Connecting",
        "Loading",
        "Restoring page",
        "Connection lost",
        "Network is back. Reloading the page now.",
        "The app could not reconnect after returning from background. Check your network and try again.",
        "Refresh now",
        "Retry",
        "Share",
        "Downloading",
        "Download failed",
        "Download started: ",
        "Saved to Downloads: ",
        "Saved to app storage: "
    )

    Old6Locale.FR -> Old6UiText(
        "OLD 6",
        "La plateforme des Chinois de France : authentique, rationnelle, chaleureuse, libre d'expression et respectueuse.",
        "Connexion",
        "Chargement",
        "Restauration de la page",
        "Connexion interrompue",
        "Le réseau est revenu. Rechargement de la page.",
        "L'application n'a pas pu se reconnecter après son retour au premier plan. Vérifiez votre réseau puis réessayez.",
        "Rafraîchir",
        "Réessayer",
        "Partager",
        "Téléchargement en cours",
        "Échec du téléchargement",
        "Téléchargement lancé : ",
        "Enregistré dans Téléchargements : ",
        "Enregistré dans le stockage de l'application : "
    )
}

/**
 * Returns true only when the active network reports both internet access and system validation. A
 * network that is connected but not validated counts as unavailable. A missing service, network or
 * capability set also returns false.
 */
internal fun isNetworkAvailable(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val activeNetwork = manager.activeNetwork ?: return false
    val capabilities = manager.getNetworkCapabilities(activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
