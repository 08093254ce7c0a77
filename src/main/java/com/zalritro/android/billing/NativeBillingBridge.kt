/*
 * Connects a WebView page to Google Play Billing and to a backend that verifies purchases.
 * JavaScript calls arrive through the @JavascriptInterface methods, which normalize their inputs,
 * start a coroutine on the activity's lifecycle scope, run an internal suspend flow and post a
 * result object back into the page as JavaScript. A purchase flow reads the session token, opens
 * the Play purchase sheet on the main thread, waits in purchaseContinuation for
 * onPurchasesUpdated, posts the purchase token over OkHttp on the IO dispatcher, and acknowledges
 * the purchase only after that call returns. Restore flows query owned purchases and repeat the
 * same verify-then-acknowledge step for each product that passes their filter.
 * buildOld6BridgeAugmentationScript builds the page-side script that wraps these calls in promises
 * keyed by request id and settles them when results come back.
 */
package com.zalritro.android.billing

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.Gson
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.json.JSONArray

private fun queryActivePurchasesListener(
    continuation: CancellableContinuation<List<Purchase>>,
    bridge: NativeBillingBridge,
    failureMessage: String,
): PurchasesResponseListener {
    return PurchasesResponseListener { billingResult, purchases ->
        if (!continuation.isActive) return@PurchasesResponseListener
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            continuation.resumeWithException(
                NativeBillingException(
                    errorCode = "BILLING_ACTION_FAILED",
                    message = bridge.billingMessage(billingResult, failureMessage)
                )
            )
            return@PurchasesResponseListener
        }
        continuation.resume(purchases)
    }
}

private suspend fun queryProductDetailsOnMain(
    productId: String,
    productType: String,
    bridge: NativeBillingBridge,
    missingProductMessage: String,
): ProductDetails {
    val client = bridge.billingClient
    return suspendCancellableCoroutine { continuation ->
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build()
                )
            )
            .build()
        client.queryProductDetailsAsync(
            params,
            ProductDetailsResponseListener { billingResult, productDetailsList ->
                if (!continuation.isActive) return@ProductDetailsResponseListener
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    continuation.resumeWithException(
                        NativeBillingException(
                            errorCode = "BILLING_ACTION_FAILED",
                            message = bridge.billingMessage(
                                billingResult,
                                "失败qp24"
                            )
                        )
                    )
                    return@ProductDetailsResponseListener
                }
                val productDetails = productDetailsList.firstOrNull { it.productId == productId }
                if (productDetails != null) {
                    continuation.resume(productDetails)
                    return@ProductDetailsResponseListener
                }
                continuation.resumeWithException(
                    NativeBillingException(
                        errorCode = "BILLING_NOT_READY",
                        message = missingProductMessage
                    )
                )
            }
        )
    }
}

private suspend fun acknowledgePurchaseOnMain(
    purchase: Purchase,
    bridge: NativeBillingBridge,
    failureMessage: String,
) {
    val client = bridge.billingClient
    suspendCancellableCoroutine<Unit> { continuation ->
        if (purchase.isAcknowledged) {
            continuation.resume(Unit)
            return@suspendCancellableCoroutine
        }
        client.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build(),
            AcknowledgePurchaseResponseListener { billingResult ->
                if (!continuation.isActive) return@AcknowledgePurchaseResponseListener
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    continuation.resume(Unit)
                } else {
                    continuation.resumeWithException(
                        NativeBillingException(
                            errorCode = "BILLING_ACTION_FAILED",
                            message = bridge.billingMessage(billingResult, failureMessage)
                        )
                    )
                }
            }
        )
    }
}

class NativeBillingBridge(
    private val activity: ComponentActivity,
    private val currentSessionToken: () -> String?,
    private val evaluateJavascript: (String) -> Unit,
) : PurchasesUpdatedListener {
    /**
     * One Gson instance serializes both the runtime description and every result object handed to
     * the page.
     */
    private val gson = Gson()

    /**
     * Continuation of the purchase flow that is waiting for Play's answer. awaitPurchaseResult
     * sets it, and onPurchasesUpdated or cancellation clears it. A later call to
     * awaitPurchaseResult replaces whatever is stored, so the field holds at most one waiter.
     */
    private var purchaseContinuation: CancellableContinuation<List<Purchase>>? = null

    /**
     * The bridge registers itself as the PurchasesUpdatedListener, so every purchase update from
     * this client arrives in onPurchasesUpdated. The client is connected lazily by
     * ensureBillingReady and is not connected here.
     */
    internal val billingClient: BillingClient = BillingClient.newBuilder(activity)
        .enablePendingPurchases()
        .setListener(this)
        .build()

    /**
     * Default OkHttp client. Only executeJson uses it, and it is always called from code running
     * on Dispatchers.IO.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .build()

    /**
     * Fixed capability description. getBillingRuntime returns it as JSON, and it is attached to
     * every success and failure result so the page always receives the same flags.
     */
    private val runtime = NativeBillingRuntime(
        shell = "android-webview",
        platform = "android",
        purchaseSupported = true,
        restoreSupported = true,
        manageSupported = true,
        provider = "google-play-billing",
        environment = "production",
        versionName = "version 1.34",
        versionCode = "34"
    )

    /**
     * Returns the runtime synchronously as a JSON string. Unlike the other entry points, it starts
     * no coroutine and posts nothing back.
     */
    @JavascriptInterface
    fun getBillingRuntime(): String = gson.toJson(runtime)

    /**
     * Entry point for subscription purchases. It returns at once, and the outcome reaches the page
     * later through postResult under the same request id. The add-on code and interval are trimmed
     * and uppercased, so "monthly" from the page becomes "MONTHLY" before validation.
     */
    @JavascriptInterface
    fun purchaseAddon(
        requestId: String?,
        storeId: String?,
        addonCode: String?,
        interval: String?
    ) {
        // The page's id is kept so it can match the reply to its pending promise. A missing or
        // blank id becomes "billing_purchase_" followed by the current milliseconds.
        val safeRequestId = safeRequestId(requestId, "billing_purchase")
        // Work runs on the activity's lifecycleScope, so it is tied to that activity's lifecycle.
        // Internal flows start on the main dispatcher and switch to IO only for the network calls.
        activity.lifecycleScope.launch {
            // runCatching turns any throwable, typed or not, into an ok=false result. The failure
            // result repeats the normalized inputs so the page can tell which request failed.
            val result = runCatching {
                purchaseAddonInternal(
                    safeRequestId,
                    clean(storeId),
                    clean(addonCode)?.uppercase(),
                    clean(interval)?.uppercase()
                )
            }.getOrElse { error ->
                failureResult(
                    action = "billing_purchase",
                    requestId = safeRequestId,
                    error = error,
                    storeId = clean(storeId),
                    addonCode = clean(addonCode)?.uppercase(),
                    interval = clean(interval)?.uppercase()
                )
            }
            // Exactly one result is posted for each flow that reaches this line, whether it
            // succeeded or failed.
            postResult(result)
        }
    }

    /**
     * Entry point for one-time theme purchases. themeKey is lowercased, while productId is only
     * trimmed because Play product ids are matched exactly.
     */
    @JavascriptInterface
    fun purchaseThemePack(
        requestId: String?,
        storeId: String?,
        themeKey: String?,
        productId: String?
    ) {
        val safeRequestId = safeRequestId(requestId, "billing_theme_purchase")
        activity.lifecycleScope.launch {
            val result = runCatching {
                purchaseThemePackInternal(
                    safeRequestId,
                    clean(storeId),
                    clean(themeKey)?.lowercase(),
                    clean(productId)
                )
            }.getOrElse { error ->
                failureResult(
                    action = "billing_theme_purchase",
                    requestId = safeRequestId,
                    error = error,
                    storeId = clean(storeId),
                    themeKey = clean(themeKey)?.lowercase(),
                    productId = clean(productId)
                )
            }
            postResult(result)
        }
    }

    /**
     * Entry point for one-time feature purchases. addonCode is uppercased to match the catalog's
     * uppercased codes, and productId is only trimmed.
     */
    @JavascriptInterface
    fun purchaseFeatureProduct(
        requestId: String?,
        storeId: String?,
        addonCode: String?,
        productId: String?
    ) {
        val safeRequestId = safeRequestId(requestId, "billing_feature_purchase")
        activity.lifecycleScope.launch {
            val result = runCatching {
                purchaseFeatureProductInternal(
                    safeRequestId,
                    clean(storeId),
                    clean(addonCode)?.uppercase(),
                    clean(productId)
                )
            }.getOrElse { error ->
                failureResult(
                    action = "billing_feature_purchase",
                    requestId = safeRequestId,
                    error = error,
                    storeId = clean(storeId),
                    addonCode = clean(addonCode)?.uppercase(),
                    productId = clean(productId)
                )
            }
            postResult(result)
        }
    }

    /**
     * Restores subscriptions. A blank storeId becomes null, which restorePurchasesInternal treats
     * as a query-only restore with no backend sync.
     */
    @JavascriptInterface
    fun restorePurchases(requestId: String?, storeId: String?) {
        val safeRequestId = safeRequestId(requestId, "billing_restore")
        activity.lifecycleScope.launch {
            val result = runCatching {
                restorePurchasesInternal(safeRequestId, clean(storeId))
            }.getOrElse { error ->
                failureResult(
                    action = "billing_restore",
                    requestId = safeRequestId,
                    error = error,
                    storeId = clean(storeId)
                )
            }
            postResult(result)
        }
    }

    /**
     * Restores in-app theme purchases. productIdsJson must be a JSON array of strings, and null,
     * blank or malformed input yields an empty set, which means no product filter.
     */
    @JavascriptInterface
    fun restoreThemePurchases(requestId: String?, storeId: String?, productIdsJson: String?) {
        val safeRequestId = safeRequestId(requestId, "billing_theme_restore")
        activity.lifecycleScope.launch {
            val result = runCatching {
                restoreThemePurchasesInternal(
                    safeRequestId,
                    clean(storeId),
                    parseProductIdSet(productIdsJson)
                )
            }.getOrElse { error ->
                failureResult(
                    action = "billing_theme_restore",
                    requestId = safeRequestId,
                    error = error,
                    storeId = clean(storeId)
                )
            }
            postResult(result)
        }
    }

    /**
     * Restores in-app feature purchases. The single addonCode given here is sent with every
     * product that is verified during the restore.
     */
    @JavascriptInterface
    fun restoreFeaturePurchases(
        requestId: String?,
        storeId: String?,
        addonCode: String?,
        productIdsJson: String?
    ) {
        val safeRequestId = safeRequestId(requestId, "billing_feature_restore")
        activity.lifecycleScope.launch {
            val result = runCatching {
                restoreFeaturePurchasesInternal(
                    safeRequestId,
                    clean(storeId),
                    clean(addonCode)?.uppercase(),
                    parseProductIdSet(productIdsJson)
                )
            }.getOrElse { error ->
                failureResult(
                    action = "billing_feature_restore",
                    requestId = safeRequestId,
                    error = error,
                    storeId = clean(storeId),
                    addonCode = clean(addonCode)?.uppercase()
                )
            }
            postResult(result)
        }
    }

    /**
     * Opens the Play subscription management page in whatever app handles the link. If no activity
     * can handle the intent, startActivity throws and the runCatching block reports an ok=false
     * result.
     */
    @JavascriptInterface
    fun manageSubscriptions(requestId: String?) {
        val safeRequestId = safeRequestId(requestId, "billing_manage")
        activity.lifecycleScope.launch {
            val result = runCatching {
                val url = "https://play.google.com/store/account/subscriptions"
                // Success only means the view intent was started; nothing here learns what the
                // user did on that page.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                NativeBillingBridgeResult(
                    action = "billing_manage",
                    requestId = safeRequestId,
                    ok = true,
                    message = "订阅管理页面已打开。",
                    runtime = runtime,
                    data = mapOf("url" to url)
                )
            }.getOrElse { error ->
                failureResult(
                    action = "billing_manage",
                    requestId = safeRequestId,
                    error = error
                )
            }
            postResult(result)
        }
    }


    /**
     * Callback from the billing client for the outcome of a purchase flow. It resumes the waiting
     * purchase, if there is one, with a list or with a typed exception.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // Updates with no waiting flow are dropped, for example a pending purchase that completes
        // after its coroutine was cancelled.
        val continuation = purchaseContinuation ?: return
        // The field is cleared before resuming, so a second update for the same flow cannot resume
        // the continuation twice.
        purchaseContinuation = null
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // A null list from Play becomes an empty list. The launch functions then report
                // "no valid purchase result" for it.
                continuation.resume(purchases.orEmpty().toList())
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                continuation.resumeWithException(
                    NativeBillingException(
                        errorCode = "BILLING_ACTION_FAILED",
                        message = "用户取消了购买。"
                    )
                )
            }
            else -> {
                continuation.resumeWithException(
                    NativeBillingException(
                        errorCode = "BILLING_ACTION_FAILED",
                        message = billingMessage(billingResult, "无法发起 Google Play 购买。")
                    )
                )
            }
        }
    }

    /**
     * Subscription purchase. The steps run in order: session token, input check, backend catalog
     * lookup, product id for the interval, Play purchase sheet, backend verification,
     * acknowledgement. A throw at any step skips all later steps.
     */
    private suspend fun purchaseAddonInternal(
        requestId: String?,
        storeId: String?,
        addonCode: String?,
        interval: String?
    ): NativeBillingBridgeResult {
        // The login check comes before input validation, so a logged-out user sees the login
        // message even when the inputs are also invalid.
        val sessionToken = requireSessionToken()
        // interval has already been uppercased, so only "MONTHLY" and "YEARLY" pass. For example,
        // "WEEKLY" or a null interval fails here with the combined missing-info message.
        if (
            storeId.isNullOrBlank()
            || addonCode.isNullOrBlank()
            || interval !in setOf("MONTHLY", "YEARLY")
        ) {
            throw NativeBillingException(
                errorCode = "BILLING_INVALID_REQUEST",
                message = "缺少门店、功能或订阅周期信息。"
            )
        }
        if (interval == null) {
            throw NativeBillingException(
                errorCode = "BILLING_INVALID_REQUEST",
                message = "缺少订阅周期信息。"
            )
        }

        // The catalog is fetched for this store on every purchase. addonCode must equal a catalog
        // code, and both sides are uppercased.
        val catalog = fetchStoreBillingCatalog(sessionToken, storeId)
        val selectedItem = catalog.firstOrNull { it.addonCode == addonCode }
            ?: throw NativeBillingException(
                errorCode = "BILLING_INVALID_REQUEST",
                message = "未找到可购买的门店功能。"
            )
        // "YEARLY" picks yearlyProductId and any other value picks monthlyProductId. A null or
        // blank id for the chosen interval fails before Play is contacted.
        val productId = when (interval) {
            "YEARLY" -> selectedItem.yearlyProductId
            else -> selectedItem.monthlyProductId
        }?.takeIf { it.isNotBlank() } ?: throw NativeBillingException(
            errorCode = "BILLING_INVALID_REQUEST",
            message = "当前周期没有配置对应的 Google Play 商品。"
        )

        // Suspends until the user finishes or cancels the Play sheet. Cancellation arrives as an
        // exception carrying the user-cancelled message.
        val purchase = launchSubscriptionPurchase(productId)
        val verifyPayload = verifyGooglePurchaseWithBackend(
            sessionToken = sessionToken,
            storeId = storeId,
            addonCode = addonCode,
            interval = interval,
            productId = productId,
            purchaseToken = purchase.purchaseToken
        )
        // The purchase is acknowledged only after the backend verification returns. If the verify
        // call throws, this line is never reached and the purchase stays unacknowledged.
        acknowledgePurchaseIfNeeded(purchase, "确认订阅失败。")

        return NativeBillingBridgeResult(
            action = "billing_purchase",
            requestId = requestId,
            ok = true,
            message = "订阅购买成功。",
            storeId = storeId,
            addonCode = addonCode,
            interval = interval,
            runtime = runtime,
            data = mapOf(
                "productId" to productId,
                "purchaseToken" to purchase.purchaseToken,
                "orderId" to purchase.orderId,
                "products" to purchase.products,
                "backendSync" to verifyPayload
            )
        )
    }

    /**
     * One-time theme purchase. It has no catalog lookup: the page supplies productId directly, and
     * themeKey is only forwarded to the backend.
     */
    private suspend fun purchaseThemePackInternal(
        requestId: String?,
        storeId: String?,
        themeKey: String?,
        productId: String?
    ): NativeBillingBridgeResult {
        val sessionToken = requireSessionToken()
        if (storeId.isNullOrBlank() || themeKey.isNullOrBlank() || productId.isNullOrBlank()) {
            throw NativeBillingException(
                errorCode = "BILLING_INVALID_REQUEST",
                message = "缺少门店、主题或商品信息。"
            )
        }

        // Launches an in-app purchase, which needs no offer token. The backend verification then
        // receives the order id together with the purchase token.
        val purchase = launchOneTimePurchase(productId)
        val verifyPayload = verifyGoogleThemePurchaseWithBackend(
            sessionToken = sessionToken,
            storeId = storeId,
            themeKey = themeKey,
            productId = productId,
            purchaseToken = purchase.purchaseToken,
            orderId = purchase.orderId
        )
        acknowledgePurchaseIfNeeded(purchase, "确认主题购买失败。")

        return NativeBillingBridgeResult(
            action = "billing_theme_purchase",
            requestId = requestId,
            ok = true,
            message = "主题样式购买成功。",
            storeId = storeId,
            themeKey = themeKey,
            productId = productId,
            runtime = runtime,
            data = mapOf(
                "themeKey" to themeKey,
                "productId" to productId,
                "purchaseToken" to purchase.purchaseToken,
                "orderId" to purchase.orderId,
                "products" to purchase.products,
                "backendSync" to verifyPayload
            )
        )
    }

    /**
     * One-time feature purchase. It follows the same order as the theme purchase but posts to the
     * feature verify endpoint with addonCode instead of themeKey.
     */
    private suspend fun purchaseFeatureProductInternal(
        requestId: String?,
        storeId: String?,
        addonCode: String?,
        productId: String?
    ): NativeBillingBridgeResult {
        val sessionToken = requireSessionToken()
        if (storeId.isNullOrBlank() || addonCode.isNullOrBlank() || productId.isNullOrBlank()) {
            throw NativeBillingException(
                errorCode = "BILLING_INVALID_REQUEST",
                message = "缺少门店、功能或商品信息。"
            )
        }

        val purchase = launchOneTimePurchase(productId)
        val verifyPayload = verifyGoogleFeaturePurchaseWithBackend(
            sessionToken = sessionToken,
            storeId = storeId,
            addonCode = addonCode,
            productId = productId,
            purchaseToken = purchase.purchaseToken,
            orderId = purchase.orderId
        )
        acknowledgePurchaseIfNeeded(purchase, "确认功能购买失败。")

        return NativeBillingBridgeResult(
            action = "billing_feature_purchase",
            requestId = requestId,
            ok = true,
            message = "功能购买成功。",
            storeId = storeId,
            addonCode = addonCode,
            productId = productId,
            runtime = runtime,
            data = mapOf(
                "addonCode" to addonCode,
                "productId" to productId,
                "purchaseToken" to purchase.purchaseToken,
                "orderId" to purchase.orderId,
                "products" to purchase.products,
                "backendSync" to verifyPayload
            )
        )
    }

    /**
     * Restores subscriptions. Owned subscriptions are queried first, before storeId is checked, so
     * even a query-only restore needs a ready billing client and a session token.
     */
    private suspend fun restorePurchasesInternal(
        requestId: String?,
        storeId: String?
    ): NativeBillingBridgeResult {
        val sessionToken = requireSessionToken()
        val purchases = queryActivePurchases(
            productType = BillingClient.ProductType.SUBS,
            failureMessage = "查询已购订阅失败。"
        )

        // With no storeId, it only reports how many subscriptions are owned and their distinct
        // product ids, without calling the backend or acknowledging anything.
        if (storeId.isNullOrBlank()) {
            return NativeBillingBridgeResult(
                action = "billing_restore",
                requestId = requestId,
                ok = true,
                message = "恢复购买已完成。",
                runtime = runtime,
                data = mapOf(
                    "activePurchasesCount" to purchases.size,
                    "products" to purchases.flatMap { it.products }.distinct()
                )
            )
        }

        val catalog = fetchStoreBillingCatalog(sessionToken, storeId)
        val syncedItems = mutableListOf<Map<String, Any?>>()
        // Products are handled one by one. An exception from verification or acknowledgement stops
        // the whole restore, so items synced earlier are not reported.
        purchases.forEach { purchase ->
            purchase.products.forEach { productId ->
                val match = matchCatalogItem(catalog, productId) ?: return@forEach
                val result = verifyGooglePurchaseWithBackend(
                    sessionToken = sessionToken,
                    storeId = storeId,
                    addonCode = match.addonCode,
                    interval = match.interval,
                    productId = match.productId,
                    purchaseToken = purchase.purchaseToken
                )
                syncedItems += result
                acknowledgePurchaseIfNeeded(purchase, "确认订阅失败。")
            }
        }

        return NativeBillingBridgeResult(
            action = "billing_restore",
            requestId = requestId,
            ok = true,
            message = "恢复购买已完成。",
            storeId = storeId,
            runtime = runtime,
            data = mapOf(
                "activePurchasesCount" to purchases.size,
                "products" to purchases.flatMap { it.products }.distinct(),
                "backendSync" to mapOf(
                    "attempted" to syncedItems.isNotEmpty(),
                    "mode" to "restore-sync",
                    "items" to syncedItems
                )
            )
        )
    }

    /**
     * Restores in-app theme purchases for one store. Unlike the subscription restore, it fails at
     * once when storeId is blank.
     */
    private suspend fun restoreThemePurchasesInternal(
        requestId: String?,
        storeId: String?,
        allowedProductIds: Set<String>
    ): NativeBillingBridgeResult {
        val sessionToken = requireSessionToken()
        if (storeId.isNullOrBlank()) {
            throw NativeBillingException(
                errorCode = "BILLING_INVALID_REQUEST",
                message = "缺少门店信息。"
            )
        }

        val purchases = queryActivePurchases(
            productType = BillingClient.ProductType.INAPP,
            failureMessage = "查询已购主题失败。"
        )
        val syncedItems = mutableListOf<Map<String, Any?>>()
        purchases.forEach { purchase ->
            purchase.products.forEach { productId ->
                if (allowedProductIds.isNotEmpty() && !allowedProductIds.contains(productId)) {
                    return@forEach
                }
                // themeKey is null during a restore. org.json's put removes a key given a null
                // value, so the body has no themeKey field at all.
                val result = verifyGoogleThemePurchaseWithBackend(
                    sessionToken = sessionToken,
                    storeId = storeId,
                    themeKey = null,
                    productId = productId,
                    purchaseToken = purchase.purchaseToken,
                    orderId = purchase.orderId
                )
                syncedItems += result
                acknowledgePurchaseIfNeeded(purchase, "确认主题购买失败。")
            }
        }

        return NativeBillingBridgeResult(
            action = "billing_theme_restore",
            requestId = requestId,
            ok = true,
            message = "主题购买恢复已完成。",
            storeId = storeId,
            runtime = runtime,
            data = mapOf(
                "activePurchasesCount" to purchases.size,
                "products" to purchases.flatMap { it.products }.distinct(),
                "backendSync" to mapOf(
                    "attempted" to syncedItems.isNotEmpty(),
                    "mode" to "theme-restore-sync",
                    "items" to syncedItems
                )
            )
        )
    }

    /**
     * Restores in-app feature purchases for one store. The in-app query is the same one the theme
     * restore uses, so the product filter is the only thing that separates the two.
     */
    private suspend fun restoreFeaturePurchasesInternal(
        requestId: String?,
        storeId: String?,
        addonCode: String?,
        allowedProductIds: Set<String>
    ): NativeBillingBridgeResult {
        val sessionToken = requireSessionToken()
        if (storeId.isNullOrBlank()) {
            throw NativeBillingException(
                errorCode = "BILLING_INVALID_REQUEST",
                message = "缺少门店信息。"
            )
        }

        val purchases = queryActivePurchases(
            productType = BillingClient.ProductType.INAPP,
            failureMessage = "查询已购功能失败。"
        )
        val syncedItems = mutableListOf<Map<String, Any?>>()
        purchases.forEach { purchase ->
            purchase.products.forEach { productId ->
                if (allowedProductIds.isNotEmpty() && !allowedProductIds.contains(productId)) {
                    return@forEach
                }
                // Every product that passes the filter is verified under the one addonCode from
                // the page, whatever that product actually unlocks.
                val result = verifyGoogleFeaturePurchaseWithBackend(
                    sessionToken = sessionToken,
                    storeId = storeId,
                    addonCode = addonCode,
                    productId = productId,
                    purchaseToken = purchase.purchaseToken,
                    orderId = purchase.orderId
                )
                syncedItems += result
                acknowledgePurchaseIfNeeded(purchase, "确认功能购买失败。")
            }
        }

        return NativeBillingBridgeResult(
            action = "billing_feature_restore",
            requestId = requestId,
            ok = true,
            message = "功能购买恢复已完成。",
            storeId = storeId,
            addonCode = addonCode,
            runtime = runtime,
            data = mapOf(
                "activePurchasesCount" to purchases.size,
                "products" to purchases.flatMap { it.products }.distinct(),
                "backendSync" to mapOf(
                    "attempted" to syncedItems.isNotEmpty(),
                    "mode" to "feature-restore-sync",
                    "items" to syncedItems
                )
            )
        )
    }

    /**
     * Runs the subscription purchase on the main thread, where the billing client is connected,
     * product details are fetched and the purchase sheet is launched.
     */
    private suspend fun launchSubscriptionPurchase(productId: String): Purchase {
        return withContext(Dispatchers.Main) {
            ensureBillingReady()
            val productDetails = queryProductDetails(
                productId = productId,
                productType = BillingClient.ProductType.SUBS,
                missingProductMessage = "Google Play 没有返回对应的订阅商品。"
            )
            // Only the first subscription offer returned by Play is used. A product with no offers
            // fails here before any sheet is shown.
            val offerToken = productDetails.subscriptionOfferDetails
                ?.firstOrNull()
                ?.offerToken
                ?: throw NativeBillingException(
                    errorCode = "BILLING_NOT_READY",
                    message = "Google Play 当前没有返回可购买的订阅 offer。"
                )

            val billingFlowResult = billingClient.launchBillingFlow(
                activity,
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(offerToken)
                                .build()
                        )
                    )
                    .build()
            )
            // An OK here only means the sheet was shown. The actual outcome comes later through
            // onPurchasesUpdated.
            if (billingFlowResult.responseCode != BillingClient.BillingResponseCode.OK) {
                throw NativeBillingException(
                    errorCode = "BILLING_ACTION_FAILED",
                    message = billingMessage(billingFlowResult, "无法拉起 Google Play 购买弹窗。")
                )
            }
            // Nothing suspends between launchBillingFlow and storing the continuation, so a result
            // posted to the main thread cannot arrive before the continuation is stored.
            val purchases = awaitPurchaseResult()
            // It prefers the purchase that contains the requested product and otherwise takes the
            // first one returned. An empty list throws.
            purchases.firstOrNull { productId in it.products } ?: purchases.firstOrNull()
                ?: throw NativeBillingException(
                    errorCode = "BILLING_ACTION_FAILED",
                    message = "Google Play 没有返回有效的购买结果。"
                )
        }
    }

    /**
     * Same sequence as launchSubscriptionPurchase but for an in-app product, so the flow
     * parameters carry no offer token.
     */
    private suspend fun launchOneTimePurchase(productId: String): Purchase {
        return withContext(Dispatchers.Main) {
            ensureBillingReady()
            val productDetails = queryProductDetails(
                productId = productId,
                productType = BillingClient.ProductType.INAPP,
                missingProductMessage = "Google Play 没有返回对应的主题商品。"
            )

            val billingFlowResult = billingClient.launchBillingFlow(
                activity,
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                        )
                    )
                    .build()
            )
            if (billingFlowResult.responseCode != BillingClient.BillingResponseCode.OK) {
                throw NativeBillingException(
                    errorCode = "BILLING_ACTION_FAILED",
                    message = billingMessage(billingFlowResult, "无法拉起 Google Play 购买弹窗。")
                )
            }
            val purchases = awaitPurchaseResult()
            purchases.firstOrNull { productId in it.products } ?: purchases.firstOrNull()
                ?: throw NativeBillingException(
                    errorCode = "BILLING_ACTION_FAILED",
                    message = "Google Play 没有返回有效的购买结果。"
                )
        }
    }

    /**
     * Lists the purchases the user currently owns of one product type. It connects first if
     * needed, then suspends until the query listener resumes or fails the continuation.
     */
    private suspend fun queryActivePurchases(
        productType: String,
        failureMessage: String
    ): List<Purchase> = withContext(Dispatchers.Main) {
        ensureBillingReady()
        // The listener receives the continuation, this bridge and failureMessage, and it resumes
        // the coroutine with the query's outcome.
        suspendCancellableCoroutine { continuation ->
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(productType)
                    .build(),
                ActivePurchasesListener(continuation, this@NativeBillingBridge, failureMessage)
            )
        }
    }

    /**
     * Runs the product details lookup on the main thread. The lookup resolves to the details for
     * productId or throws with missingProductMessage.
     */
    private suspend fun queryProductDetails(
        productId: String,
        productType: String,
        missingProductMessage: String
    ): ProductDetails = withContext(Dispatchers.Main) {
        queryProductDetailsAwait(
            productId = productId,
            productType = productType,
            missingProductMessage = missingProductMessage
        )
    }

    // Resumed from onPurchasesUpdated once Google Play reports the purchase flow outcome.
    private suspend fun awaitPurchaseResult(): List<Purchase> =
        suspendCancellableCoroutine { continuation ->
            purchaseContinuation = continuation
            // Cancellation clears the field only if it still holds this continuation, so it never
            // erases a newer flow's waiter.
            continuation.invokeOnCancellation {
                if (purchaseContinuation === continuation) {
                    purchaseContinuation = null
                }
            }
        }

    private suspend fun acknowledgePurchaseIfNeeded(
        purchase: Purchase,
        failureMessage: String
    ) {
        // An already acknowledged purchase skips the thread switch and the call.
        if (purchase.isAcknowledged) return
        // Acknowledgement is issued from the main thread, and the caller suspends until it
        // succeeds or throws with failureMessage.
        withContext(Dispatchers.Main) {
            acknowledgePurchaseAwait(
                purchase = purchase,
                failureMessage = failureMessage
            )
        }
    }


    /**
     * Connects the billing client on demand. Every Play call in this class goes through here
     * first.
     */
    private suspend fun ensureBillingReady() {
        // The readiness check lets repeated calls reuse an existing connection instead of
        // reconnecting.
        if (billingClient.isReady) return
        withContext(Dispatchers.Main) {
            // Suspends until the connection listener resumes or fails this continuation with the
            // connection outcome.
            suspendCancellableCoroutine<Unit> { continuation ->
                billingClient.startConnection(BillingReadyListener(continuation, this@NativeBillingBridge))
            }
        }
    }

    /**
     * Loads the store's billing catalog from the backend and turns each entry into an add-on code
     * plus optional monthly and yearly product ids.
     */
    private suspend fun fetchStoreBillingCatalog(
        sessionToken: String?,
        storeId: String?
    ): List<StoreCatalogItem> = withContext(Dispatchers.IO) {
        // The query adds storeId and platform=android. If the URL cannot be built, the request
        // fails as not ready before any network call.
        val url = absoluteUrl("/api/billing/catalog")
            ?.newBuilder()
            ?.addQueryParameter("storeId", storeId)
            ?.addQueryParameter("platform", "android")
            ?.build()
            ?: throw NativeBillingException(
                errorCode = "BILLING_NOT_READY",
                message = "计费目录地址无效。"
            )

        val request = Request.Builder()
            .url(url)
            .get()
            .headers(authHeaders(sessionToken))
            .build()
        val payload = executeJson(request)
        // The response must have an "items" array. A success whose body is not JSON becomes an
        // empty object and fails here.
        val items = payload.optJSONArray("items")
            ?: throw NativeBillingException(
                errorCode = "BILLING_INVALID_REQUEST",
                message = "计费目录返回格式不正确。"
            )

        // Entries that are not JSON objects are skipped. A missing addonCode becomes an empty
        // string, which matches no uppercased add-on code the purchase flow accepts.
        buildList {
            for (index in 0 until items.length()) {
                // Keeps the catalog aligned with whatever the backend returned, minus non-object
                // entries.
                val item = items.optJSONObject(index) ?: continue
                val androidProductIds = item.optJSONObject("productIds")
                    ?.optJSONObject("android")
                // Product ids are read from productIds.android.monthly and
                // productIds.android.yearly. Missing or blank ids become null; for example
                // {"productIds":{"android":{"monthly":" "}}} gives null for both ids.
                add(
                    StoreCatalogItem(
                        addonCode = item.optString("addonCode").trim().uppercase(),
                        monthlyProductId = androidProductIds?.optString("monthly")?.nullIfBlank(),
                        yearlyProductId = androidProductIds?.optString("yearly")?.nullIfBlank()
                    )
                )
            }
        }
    }

    /**
     * Sends a subscription purchase to the backend for verification and returns the parsed
     * response as a map. That map becomes "backendSync" in the purchase result, or one entry of
     * "items" in a restore.
     */
    private suspend fun verifyGooglePurchaseWithBackend(
        sessionToken: String?,
        storeId: String?,
        addonCode: String?,
        interval: String?,
        productId: String?,
        purchaseToken: String?
    ): Map<String, Any?> = withContext(Dispatchers.IO) {
        val url = absoluteUrl("/api/billing/mobile/google/verify")
            ?: throw NativeBillingException(
                errorCode = "BILLING_NOT_READY",
                message = "Google 验单地址无效。"
            )

        // org.json omits any key whose value is null, so absent fields such as a null storeId do
        // not appear in the body.
        val bodyObject = JSONObject()
            .put("storeId", storeId)
            .put("addonCode", addonCode)
            .put("interval", interval)
            .put("packageName", activity.packageName)
            .put("productId", productId)
            .put("purchaseToken", purchaseToken)
            .put("environment", "PRODUCTION")

        val request = Request.Builder()
            .url(url)
            .post(bodyObject.toString().toRequestBody("application/json".toMediaType()))
            .headers(authHeaders(sessionToken))
            .build()
        // A non-2xx response throws inside executeJson, which stops the caller before it
        // acknowledges the purchase.
        executeJson(request).toMap()
    }

    /**
     * Theme counterpart of the verify call. It sends themeKey and orderId instead of addonCode and
     * interval and posts to the theme path.
     */
    private suspend fun verifyGoogleThemePurchaseWithBackend(
        sessionToken: String?,
        storeId: String?,
        themeKey: String?,
        productId: String?,
        purchaseToken: String?,
        orderId: String?
    ): Map<String, Any?> = withContext(Dispatchers.IO) {
        val url = absoluteUrl("/api/billing/mobile/google/theme/verify")
            ?: throw NativeBillingException(
                errorCode = "BILLING_NOT_READY",
                message = "Google 主题验单地址无效。"
            )

        val bodyObject = JSONObject()
            .put("storeId", storeId)
            .put("themeKey", themeKey)
            .put("packageName", activity.packageName)
            .put("productId", productId)
            .put("purchaseToken", purchaseToken)
            .put("orderId", orderId)
            .put("environment", "PRODUCTION")

        val request = Request.Builder()
            .url(url)
            .post(bodyObject.toString().toRequestBody("application/json".toMediaType()))
            .headers(authHeaders(sessionToken))
            .build()
        executeJson(request).toMap()
    }

    /**
     * Feature counterpart of the verify call. It sends addonCode and orderId and posts to the
     * feature path, and its result is handled the same way by the callers.
     */
    private suspend fun verifyGoogleFeaturePurchaseWithBackend(
        sessionToken: String?,
        storeId: String?,
        addonCode: String?,
        productId: String?,
        purchaseToken: String?,
        orderId: String?
    ): Map<String, Any?> = withContext(Dispatchers.IO) {
        val url = absoluteUrl("/api/billing/mobile/google/feature/verify")
            ?: throw NativeBillingException(
                errorCode = "BILLING_NOT_READY",
                message = "Google 功能验单地址无效。"
            )

        val bodyObject = JSONObject()
            .put("storeId", storeId)
            .put("addonCode", addonCode)
            .put("packageName", activity.packageName)
            .put("productId", productId)
            .put("purchaseToken", purchaseToken)
            .put("orderId", orderId)
            .put("environment", "PRODUCTION")

        val request = Request.Builder()
            .url(url)
            .post(bodyObject.toString().toRequestBody("application/json".toMediaType()))
            .headers(authHeaders(sessionToken))
            .build()
        executeJson(request).toMap()
    }

    /**
     * Sends a result into the page by running a script in it. The result's Gson JSON is embedded
     * directly as an object literal, so the page receives an object rather than a string.
     */
    private fun postResult(result: NativeBillingBridgeResult) {
        // Prefers the handler installed by buildOld6BridgeAugmentationScript, which settles the
        // matching promise. Without that handler, it only dispatches the old6:billing-result
        // event. Errors inside the page are swallowed, and the final true gives the evaluation a
        // simple value.
        val script = """
            (function () {
              try {
                var result = ${gson.toJson(result)};
                if (typeof window.__old6NativeBillingResult === 'function') {
                  window.__old6NativeBillingResult(result);
                } else {
                  window.dispatchEvent(new CustomEvent('old6:billing-result', { detail: result }));
                }
              } catch (_) {}
            })();
            true;
        """.trimIndent()
        // Delivery goes through the evaluateJavascript function passed to the constructor.
        evaluateJavascript(script)
    }

    /**
     * Builds an ok=false result for any throwable. For example, an IOException with message
     * "timeout" gives code BILLING_ACTION_FAILED and message "timeout", while a null or blank
     * message becomes the generic billing-failure text.
     */
    private fun failureResult(
        action: String,
        requestId: String?,
        error: Throwable,
        storeId: String? = null,
        addonCode: String? = null,
        interval: String? = null,
        themeKey: String? = null,
        productId: String? = null
    ): NativeBillingBridgeResult {
        // Only NativeBillingException carries a specific code. Every other exception is reported
        // with BILLING_ACTION_FAILED.
        val typedError = error as? NativeBillingException
        return NativeBillingBridgeResult(
            action = action,
            requestId = requestId,
            ok = false,
            errorCode = typedError?.errorCode ?: "BILLING_ACTION_FAILED",
            message = error.message?.takeIf { it.isNotBlank() } ?: "计费操作失败。",
            storeId = storeId,
            addonCode = addonCode,
            interval = interval,
            themeKey = themeKey,
            productId = productId,
            runtime = runtime
        )
    }

    /**
     * Reads the current token through the supplied function on every call, so a token set after
     * construction is picked up. A null, empty or whitespace-only token raises the login-required
     * error.
     */
    private fun requireSessionToken(): String {
        // clean has already turned blank values into null, so the isNullOrBlank check only needs
        // to reject null here.
        return clean(currentSessionToken()).takeUnless { it.isNullOrBlank() }
            ?: throw NativeBillingException(
                errorCode = "BILLING_INVALID_REQUEST",
                message = "请先登录后再进行购买。"
            )
    }

    /**
     * The same token is sent both as a bearer Authorization header and as the __session cookie on
     * every backend request, GET included.
     */
    private fun authHeaders(sessionToken: String?): Headers {
        return Headers.Builder()
            .add("Content-Type", "application/json")
            .add("Authorization", "Bearer $sessionToken")
            .add("Cookie", "__session=$sessionToken")
            .build()
    }

    /**
     * Runs a request synchronously and returns its JSON body. It blocks the calling thread, so
     * callers invoke it only inside withContext(Dispatchers.IO).
     */
    private fun executeJson(request: Request): JSONObject {
        // The use block closes the response whether the call returns or throws.
        val response = httpClient.newCall(request).execute()
        response.use {
            val rawBody = it.body?.string().orEmpty()
            // A body that is empty or not a JSON object becomes an empty object, so a successful
            // call with such a body returns {}.
            val payload = toJsonObjectOrNull(rawBody) ?: JSONObject()

            // The error message is chosen in this order: error.message, then a top-level error
            // string, then a status fallback. For example, a 401 with {"error":"expired"} gives
            // "expired", and a 500 with an empty body gives "请求失败 (500).".
            if (!it.isSuccessful) {
                val errorMessage = payload.optJSONObject("error")
                    ?.optString("message")
                    ?.nullIfBlank()
                    ?: payload.optString("error")
                        .nullIfBlank()
                    ?: "请求失败 (${it.code})."
                throw NativeBillingException(
                    errorCode = "BILLING_ACTION_FAILED",
                    message = errorMessage
                )
            }
            // Returning from inside use still closes the response before the value reaches the
            // caller.
            return payload
        }
    }

    /**
     * Joins the fixed base and a path with exactly one slash, for example "/api/billing/catalog"
     * becomes base + "/api/billing/catalog". It returns null when the result is not a valid HTTP
     * URL.
     */
    private fun absoluteUrl(path: String): HttpUrl? {
        val base = "https://www.storefront.example".trim().ifBlank { "https://www.storefront.example" }
        val normalizedBase = if (base.endsWith("/")) base else "$base/"
        val normalizedPath = path.removePrefix("/")
        return (normalizedBase + normalizedPath).toHttpUrlOrNull()
    }

    /**
     * Appends Play's trimmed debug message to the fallback text when one exists. For example,
     * fallback "查询已购订阅失败。" with debug "Service disconnected" gives "查询已购订阅失败。 Service
     * disconnected".
     */
    internal fun billingMessage(result: BillingResult, fallback: String): String {
        val debugMessage = result.debugMessage.trim()
        return if (debugMessage.isNotBlank()) "$fallback $debugMessage" else fallback
    }

    /**
     * Finds the first catalog item that lists productId as its monthly or yearly id and reports
     * the interval it belongs to. It returns null when no item matches.
     */
    private fun matchCatalogItem(items: List<StoreCatalogItem>, productId: String): PurchaseMatch? {
        return items.firstNotNullOfOrNull { item ->
            when (productId) {
                // The monthly id is checked before the yearly id. Null ids never equal the
                // non-null productId, so items with missing ids cannot match.
                item.monthlyProductId -> PurchaseMatch(
                    addonCode = item.addonCode,
                    interval = "MONTHLY",
                    productId = productId
                )
                item.yearlyProductId -> PurchaseMatch(
                    addonCode = item.addonCode,
                    interval = "YEARLY",
                    productId = productId
                )
                else -> null
            }
        }
    }
}

private const val ACTION_PURCHASE = "billing_purchase"
private const val ACTION_THEME_PURCHASE = "billing_theme_purchase"
private const val ACTION_RESTORE = "billing_restore"
private const val ACTION_THEME_RESTORE = "billing_theme_restore"
private const val ACTION_FEATURE_PURCHASE = "billing_feature_purchase"
private const val ACTION_FEATURE_RESTORE = "billing_feature_restore"
private const val ACTION_MANAGE = "billing_manage"

private const val CODE_INVALID = "BILLING_INVALID_REQUEST"
private const val CODE_NOT_READY = "BILLING_NOT_READY"
private const val CODE_UNSUPPORTED = "BILLING_UNSUPPORTED"
private const val CODE_FAILED = "BILLING_ACTION_FAILED"

/**
 * Returns a page script that wraps the native bridges in promise-based methods on
 * window.Old6Bridge. The three runtime arguments are spliced in as raw JavaScript literals, so
 * they must be valid JSON. The script exits if any of the four native objects is missing. On a
 * repeat run it only refreshes the runtimes. Each request id maps to its pending resolve/reject
 * pair until the matching result handler settles it and dispatches an event. A promise whose
 * result never arrives stays pending. Product id lists are sent only when they are arrays, and
 * otherwise as empty strings, which disables filtering on the native side.
 */
fun buildOld6BridgeAugmentationScript(
  runtimeJson: String,
  updateRuntimeJson: String,
  wechatRuntimeJson: String
): String =
  """
    (function () {
      try {
        var nativeBridge = window.Old6Bridge;
        var nativeBilling = window.Old6BillingBridge;
        var nativeUpdate = window.Old6AppUpdateBridge;
        var nativeWechat = window.Old6WechatBridge;
        var billingRuntime = $runtimeJson;
        var updateRuntime = $updateRuntimeJson;
        var wechatRuntime = $wechatRuntimeJson;
        if (!nativeBridge || !nativeBilling || !nativeUpdate || !nativeWechat) return;
        if (window.__old6AndroidBridgeInstalled) {
          if (window.Old6Bridge) {
            window.Old6Bridge.__billingRuntime = billingRuntime;
            window.Old6Bridge.__appUpdateRuntime = updateRuntime;
            window.Old6Bridge.__wechatRuntime = wechatRuntime;
          }
          return;
        }
        window.__old6AndroidBridgeInstalled = true;
        var billingRequests = window.__old6BillingRequests || (window.__old6BillingRequests = Object.create(null));
        var updateRequests = window.__old6AppUpdateRequests || (window.__old6AppUpdateRequests = Object.create(null));
        var wechatRequests = window.__old6WechatRequests || (window.__old6WechatRequests = Object.create(null));
        var makeRequestId = function (prefix) {
          return (prefix || 'req') + '_' + Date.now().toString(36) + '_' + Math.random().toString(36).slice(2, 8);
        };
        window.__old6NativeBillingResult = function (result) {
          try {
            var resolved = result;
            if (typeof result === 'string') {
              resolved = JSON.parse(result);
            }
            var requestId = resolved && resolved.requestId;
            if (requestId && billingRequests[requestId]) {
              var entry = billingRequests[requestId];
              delete billingRequests[requestId];
              if (resolved.ok) {
                entry.resolve(resolved);
              } else {
                entry.reject(resolved);
              }
            }
            try {
              window.dispatchEvent(new CustomEvent('old6:billing-result', { detail: resolved }));
            } catch (_) {}
            return resolved;
          } catch (_) {
            return null;
          }
        };
        window.__old6NativeAppUpdateResult = function (result) {
          try {
            var resolved = result;
            if (typeof result === 'string') {
              resolved = JSON.parse(result);
            }
            var requestId = resolved && resolved.requestId;
            if (requestId && updateRequests[requestId]) {
              var entry = updateRequests[requestId];
              delete updateRequests[requestId];
              if (resolved.ok) {
                entry.resolve(resolved);
              } else {
                entry.reject(resolved);
              }
            }
            try {
              window.dispatchEvent(new CustomEvent('old6:app-update-result', { detail: resolved }));
            } catch (_) {}
            return resolved;
          } catch (_) {
            return null;
          }
        };
        window.__old6NativeWechatResult = function (result) {
          try {
            var resolved = result;
            if (typeof result === 'string') {
              resolved = JSON.parse(result);
            }
            var requestId = resolved && resolved.requestId;
            if (requestId && wechatRequests[requestId]) {
              var entry = wechatRequests[requestId];
              delete wechatRequests[requestId];
              if (resolved.ok) {
                entry.resolve(resolved);
              } else {
                entry.reject(resolved);
              }
            }
            try {
              window.dispatchEvent(new CustomEvent('old6:wechat-result', { detail: resolved }));
            } catch (_) {}
            return resolved;
          } catch (_) {
            return null;
          }
        };
        window.Old6Bridge = {
          __native: true,
          __billingRuntime: billingRuntime,
          __appUpdateRuntime: updateRuntime,
          __wechatRuntime: wechatRuntime,
          share: function (title, text, url) {
            if (nativeBridge.share) nativeBridge.share(title || '', text || '', url || '');
          },
          download: function (url, filename, mimeType) {
            if (nativeBridge.download) nativeBridge.download(url || '', filename || '', mimeType || '');
          },
          downloadBase64: function (dataUrl, filename, mimeType) {
            if (nativeBridge.downloadBase64) nativeBridge.downloadBase64(dataUrl || '', filename || '', mimeType || '');
          },
          getAppInfo: function () {
            return nativeBridge.getAppInfo ? nativeBridge.getAppInfo() : null;
          },
          onUnreadCountChanged: function (count) {
            var n = Number(count);
            if (!isFinite(n) || n < 0) n = 0;
            if (nativeBridge.onUnreadCountChanged) nativeBridge.onUnreadCountChanged(Math.floor(n));
          },
          setSessionToken: function (token) {
            if (nativeBridge.setSessionToken) nativeBridge.setSessionToken(token || '');
          },
          getBillingRuntime: function () {
            return Object.assign({}, billingRuntime);
          },
          getUpdateRuntime: function () {
            return Object.assign({}, updateRuntime);
          },
          getWechatRuntime: function () {
            return Object.assign({}, wechatRuntime);
          },
          wechatLogin: function (request) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('wechat_login');
              wechatRequests[requestId] = { resolve: resolve, reject: reject };
              nativeWechat.wechatLogin(requestId, JSON.stringify(request || {}));
            });
          },
          purchaseAddon: function (storeId, addonCode, interval) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('billing_purchase');
              billingRequests[requestId] = { resolve: resolve, reject: reject };
              nativeBilling.purchaseAddon(requestId, storeId || '', addonCode || '', interval || '');
            });
          },
          purchaseThemePack: function (storeId, themeKey, productId) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('billing_theme_purchase');
              billingRequests[requestId] = { resolve: resolve, reject: reject };
              nativeBilling.purchaseThemePack(requestId, storeId || '', themeKey || '', productId || '');
            });
          },
          purchaseFeatureProduct: function (storeId, addonCode, productId) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('billing_feature_purchase');
              billingRequests[requestId] = { resolve: resolve, reject: reject };
              nativeBilling.purchaseFeatureProduct(requestId, storeId || '', addonCode || '', productId || '');
            });
          },
          restorePurchases: function (storeId) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('billing_restore');
              billingRequests[requestId] = { resolve: resolve, reject: reject };
              nativeBilling.restorePurchases(requestId, storeId || '');
            });
          },
          restoreThemePurchases: function (storeId, productIds) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('billing_theme_restore');
              billingRequests[requestId] = { resolve: resolve, reject: reject };
              var payload = '';
              if (Array.isArray(productIds)) {
                try {
                  payload = JSON.stringify(productIds);
                } catch (_) {}
              }
              nativeBilling.restoreThemePurchases(requestId, storeId || '', payload || '');
            });
          },
          restoreFeaturePurchases: function (storeId, addonCode, productIds) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('billing_feature_restore');
              billingRequests[requestId] = { resolve: resolve, reject: reject };
              var payload = '';
              if (Array.isArray(productIds)) {
                try {
                  payload = JSON.stringify(productIds);
                } catch (_) {}
              }
              nativeBilling.restoreFeaturePurchases(requestId, storeId || '', addonCode || '', payload || '');
            });
          },
          manageSubscriptions: function () {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('billing_manage');
              billingRequests[requestId] = { resolve: resolve, reject: reject };
              nativeBilling.manageSubscriptions(requestId);
            });
          },
          checkForAppUpdate: function (policy) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('app_update_check');
              updateRequests[requestId] = { resolve: resolve, reject: reject };
              var payload = '';
              if (typeof policy === 'string') {
                payload = policy;
              } else if (policy && typeof policy === 'object') {
                try {
                  payload = JSON.stringify(policy);
                } catch (_) {}
              }
              nativeUpdate.checkForAppUpdate(requestId, payload || '');
            });
          },
          startAppUpdate: function (mode, storeUrl) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('app_update_start');
              updateRequests[requestId] = { resolve: resolve, reject: reject };
              nativeUpdate.startAppUpdate(requestId, mode || '', storeUrl || '');
            });
          },
          openAppStore: function (storeUrl) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('app_update_open_store');
              updateRequests[requestId] = { resolve: resolve, reject: reject };
              nativeUpdate.openAppStore(requestId, storeUrl || '');
            });
          }
        };
      } catch (_) {}
    })();
    true;
  """.trimIndent()

/**
 * Trims a value and treats the empty result as null. For example, "  A1 " becomes "A1", and "   "
 * or null becomes null.
 */
private fun clean(value: String?): String? = value?.trim().takeUnless { it.isNullOrEmpty() }

/**
 * Falls back to the prefix, an underscore and the current milliseconds when the page gave no
 * usable id, so the result still carries an id. The page will not match that id to a pending
 * promise.
 */
private fun safeRequestId(value: String?, prefix: String): String =
  clean(value) ?: "${prefix}_${System.currentTimeMillis()}"

/**
 * Same trim-and-null rule as clean, written as an extension so it can be chained after optString
 * calls.
 */
private fun String?.nullIfBlank(): String? = this?.trim().takeUnless { it.isNullOrEmpty() }

/**
 * Any parse failure, including an empty string or a JSON array, becomes null instead of an
 * exception.
 */
private fun toJsonObjectOrNull(json: String): JSONObject? =
  runCatching { JSONObject(json) }.getOrNull()

/**
 * Converts a JSONObject into a linked map so Gson can serialize backend responses with their key
 * order from iteration preserved.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
  val map = linkedMapOf<String, Any?>()
  val keys = keys()
  while (keys.hasNext()) {
    val key = keys.next()
    var value = opt(key)
    // Nested objects are converted recursively, so a backend payload of any depth becomes plain
    // maps.
    if (value is JSONObject) {
      value = value.toMap()
    } else if (value is JSONArray) {
      // Only nested objects inside arrays are converted; other elements are kept as they are.
      val array = value
      value = buildList {
        for (index in 0 until array.length()) {
          var item = array.opt(index)
          if (item is JSONObject) item = item.toMap()
          add(item)
        }
      }
    } else if (value == JSONObject.NULL) {
      // JSON null becomes Kotlin null, so Gson does not serialize the org.json NULL sentinel
      // object.
      value = null
    }
    map[key] = value
  }
  return map
}

/**
 * Parses the page's product filter. For example, '["p1"," p2 ",""]' gives {"p1","p2"}, and blank
 * or malformed input gives an empty set, which the restore flows treat as no filter.
 */
private fun parseProductIdSet(raw: String?): Set<String> {
  // Blank or missing input returns the empty set without attempting to parse.
  val cleaned = clean(raw) ?: return emptySet()
  return runCatching {
    val array = JSONArray(cleaned)
    val productIds = mutableSetOf<String>()
    for (index in 0 until array.length()) {
      // Entries are trimmed, and empty ones are dropped so that a stray "" cannot become an
      // allowed product id.
      val value = array.optString(index)?.trim().orEmpty()
      if (value.isNotEmpty()) productIds.add(value)
    }
    // The set removes duplicate ids. Any parse error falls through to getOrDefault and yields the
    // empty set.
    productIds
  }.getOrDefault(emptySet())
}
