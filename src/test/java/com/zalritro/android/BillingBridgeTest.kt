/*
 * Tests the billing bridge MainActivity registers on its WebView as Old6BillingBridge, with
 * StubBackend started before each test for accounts and purchase checks. open launches the
 * activity plainly or through an old6webapp auth-complete link carrying a fresh session token,
 * then re-reads the WebView and bridge. Every purchase, restore and store call is judged by the
 * billing_result the bridge evaluates in the page under the same request id. Play Billing is left
 * as is, where it never becomes ready, or replaced by reflection with a Mockito BillingClient that
 * disconnects during setup or plays out a sale.
 */
package com.zalritro.android

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.zalritro.android.billing.NativeBillingBridge
import com.zalritro.android.network.AuthRepository
import com.zalritro.android.network.AuthResult
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.RETURNS_SMART_NULLS
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class BillingBridgeTest {
    private lateinit var webView: WebView
    private lateinit var bridge: NativeBillingBridge
    private var activity: MainActivity? = null

    @Before
    fun startServers() = StubBackend.start()

    private fun open(signedIn: Boolean) {
        val intent = if (signedIn) {
            // Signs up a new buyer and passes the session token as the token parameter of the deep
            // link the activity starts with.
            val token = runBlocking {
                (AuthRepository().signUp("buyer-${System.nanoTime()}@example.com", "secret-pass") as AuthResult.Success).token
            }
            Intent(Intent.ACTION_VIEW, Uri.parse("old6webapp://auth-complete?token=$token"))
        } else null
        // A second open in one test starts another activity, so webView and bridge are read again
        // from it.
        activity = Shell.launch(intent).get()
        webView = Shell.webView(activity!!)
        bridge = shadowOf(webView).getJavascriptInterface("Old6BillingBridge") as NativeBillingBridge
    }

    /** The billing_result the bridge posted to the page for this request. */
    private fun result(requestId: String, call: NativeBillingBridge.() -> Unit): JSONObject {
        bridge.call()
        // The script assigns the JSON to var result; the text up to the next semicolon and newline
        // is parsed, and an empty cut keeps posted polling.
        return Shell.posted(webView, requestId) { it.substringAfter("var result = ", "").substringBefore(";\n") }
            .also { assertEquals("billing_result", it.getString("type")) }
    }

    /**
     * optString gives an empty string when a result has no code.
     */
    private fun code(requestId: String, call: NativeBillingBridge.() -> Unit) = result(requestId, call).optString("code")

    @Test
    fun runtimeDescribesPlayBilling() {
        open(signedIn = false)
        val runtime = JSONObject(bridge.getBillingRuntime())
        assertEquals("android-webview", runtime.getString("shell"))
        assertEquals("google-play-billing", runtime.getString("provider"))
        assertTrue(runtime.getBoolean("purchaseSupported"))
        assertEquals("34", runtime.getString("versionCode"))
    }

    @Test
    fun purchasesNeedASessionAndComplete() {
        open(signedIn = false)
        // Without a session each purchase kind fails as an invalid request before Play is asked.
        val noSession = result("a1") { purchaseAddon("a1", "old6-main", "PRO", "MONTHLY") }
        assertFalse(noSession.getBoolean("ok"))
        assertEquals("BILLING_INVALID_REQUEST", noSession.getString("code"))
        assertEquals("请先登录后再进行购买。", noSession.getString("message"))
        assertEquals("BILLING_INVALID_REQUEST", code("t1") { purchaseThemePack("t1", "old6-main", "ocean", "theme_ocean") })
        assertEquals("BILLING_INVALID_REQUEST", code("f1") { purchaseFeatureProduct("f1", "old6-main", "PRO", "feature_pro") })

        open(signedIn = true)
        // With a session, a blank store id, an empty add-on code, the cycle weekly, a null theme
        // product id and a null store id are still invalid; lowercase monthly passes in c4, so
        // weekly fails on the cycle, not its case.
        assertEquals("BILLING_INVALID_REQUEST", code("a2") { purchaseAddon("a2", " ", "PRO", "MONTHLY") })
        assertEquals("BILLING_INVALID_REQUEST", code("a3") { purchaseAddon("a3", "old6-main", "", "MONTHLY") })
        assertEquals("BILLING_INVALID_REQUEST", code("a4") { purchaseAddon("a4", "old6-main", "PRO", "weekly") })
        assertEquals("BILLING_INVALID_REQUEST", code("t2") { purchaseThemePack("t2", "old6-main", "ocean", null) })
        assertEquals("BILLING_INVALID_REQUEST", code("f2") { purchaseFeatureProduct("f2", null, "PRO", "feature_pro") })
    }

    @Test
    fun catalogDecidesTheProductAndPlayIsUnavailableHere() {
        open(signedIn = true)
        // After validation the catalog decides: an unknown code and a cycle with no configured
        // Play product get different messages, and the reply carries the code upper-cased, team
        // becoming TEAM.
        val unknown = result("c1") { purchaseAddon("c1", "old6-main", "NOPE", "MONTHLY") }
        assertEquals("未找到可购买的门店功能。", unknown.getString("message"))
        val noYearly = result("c2") { purchaseAddon("c2", "old6-main", "team", "yearly") }
        assertEquals("当前周期没有配置对应的 Google Play 商品。", noYearly.getString("message"))
        assertEquals("TEAM", noYearly.getString("addonCode"))
        assertTrue("Unknown store" in result("c3") { purchaseAddon("c3", "other-store", "PRO", "MONTHLY") }.getString("message"))
        // A known add-on reaches Google Play, whose billing service is absent: unpaid.
        assertEquals("BILLING_NOT_READY", code("c4") { purchaseAddon("c4", "old6-main", "pro", "monthly") })
        assertEquals("BILLING_NOT_READY", code("c5") { purchaseThemePack("c5", "old6-main", "Ocean", "theme_ocean") })
        assertEquals("BILLING_NOT_READY", code("c6") { purchaseFeatureProduct("c6", "old6-main", "pro", "feature_pro") })
    }

    @Test
    fun restoresAskPlayAndThemeRestoreNeedsAStore() {
        open(signedIn = true)
        // Restores go to Play directly, except a theme restore with an empty store id, which fails
        // validation first.
        assertEquals("BILLING_NOT_READY", code("r1") { restorePurchases("r1", null) })
        assertEquals("BILLING_INVALID_REQUEST", code("r2") { restoreThemePurchases("r2", "", "[\"theme_ocean\"]") })
        assertEquals("BILLING_NOT_READY", code("r3") { restoreThemePurchases("r3", "old6-main", "[\"theme_ocean\"]") })
        assertEquals("BILLING_NOT_READY", code("r4") { restoreFeaturePurchases("r4", "old6-main", "PRO", "[\"feature_pro\"]") })
    }

    @Test
    fun playDisconnectingDuringSetupFailsInsteadOfHanging() {
        open(signedIn = true)
        val client = mock(BillingClient::class.java)
        // startConnection is stubbed to report a disconnect at once; the restore must answer
        // BILLING_NOT_READY, or posted would give up after its 200 tries and throw.
        doAnswer { (it.arguments[0] as BillingClientStateListener).onBillingServiceDisconnected(); null }
            .`when`(client).startConnection(any())
        replaceClient(client)
        assertEquals("BILLING_NOT_READY", code("d1") { restorePurchases("d1", null) })
    }

    @Test
    fun manageSubscriptionsOpensPlay() {
        open(signedIn = false)
        val managed = result("m1") { manageSubscriptions("m1") }
        assertTrue(managed.getBoolean("ok"))
        val opened = shadowOf(activity!!).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://play.google.com/store/account/subscriptions", opened.dataString)
    }

    /** The test's own stand-in for Play having sold [productId] under [purchaseToken]. */
    private fun playSells(productId: String, purchaseToken: String) {
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        val offer = mock(ProductDetails.SubscriptionOfferDetails::class.java)
        `when`(offer.offerToken).thenReturn("offer-1")
        // RETURNS_SMART_NULLS keeps unstubbed getters on the details mock from returning plain
        // null; the stubbed ones describe a subscription with one offer token and no one-time
        // offer.
        val details = mock(ProductDetails::class.java, RETURNS_SMART_NULLS)
        `when`(details.productId).thenReturn(productId)
        `when`(details.productType).thenReturn(BillingClient.ProductType.SUBS)
        `when`(details.subscriptionOfferDetails).thenReturn(listOf(offer))
        `when`(details.oneTimePurchaseOfferDetails).thenReturn(null)
        val purchase = Purchase(
            JSONObject().put("orderId", "GPA.1").put("productId", productId).put("purchaseToken", purchaseToken)
                .put("purchaseState", 0).put("acknowledged", false).toString(),
            "signature"
        )
        val client = mock(BillingClient::class.java)
        `when`(client.isReady).thenReturn(true)
        // The second argument is the listener, answered synchronously with OK and the single
        // details object.
        doAnswer { (it.arguments[1] as ProductDetailsResponseListener).onProductDetailsResponse(ok, mutableListOf(details)); null }
            .`when`(client).queryProductDetailsAsync(any(), any())
        doAnswer {
            // The purchase update is posted to the main looper rather than delivered inline, so it
            // arrives after launchBillingFlow has returned OK; posted's idle steps run it.
            Handler(Looper.getMainLooper()).post { bridge.onPurchasesUpdated(ok, mutableListOf(purchase)) }
            ok
        }.`when`(client).launchBillingFlow(any(), any())
        doAnswer { (it.arguments[1] as AcknowledgePurchaseResponseListener).onAcknowledgePurchaseResponse(ok); null }
            .`when`(client).acknowledgePurchase(any(), any())
        replaceClient(client)
    }

    /**
     * Swaps the bridge's private billingClient field; it must follow open, which creates the
     * bridge.
     */
    private fun replaceClient(client: BillingClient) =
        NativeBillingBridge::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.set(bridge, client)

    @Test
    fun soldPurchaseIsVerifiedAndAcknowledgedOnlyWhenPaid() {
        open(signedIn = true)
        playSells("old6_pro_monthly", "token-paid")
        // Only token-paid is marked paid in the stub, so the monthly sale succeeds and its
        // backendSync echoes that token.
        StubBackend.markPaid("token-paid")
        val paid = result("p1") { purchaseAddon("p1", "old6-main", "PRO", "MONTHLY") }
        assertTrue(paid.toString(), paid.getBoolean("ok"))
        val sync = paid.getJSONObject("payload").getJSONObject("backendSync")
        assertEquals("token-paid", sync.getString("purchaseToken"))

        // token-unpaid is never marked paid, so the yearly sale ends in BILLING_ACTION_FAILED.
        playSells("old6_pro_yearly", "token-unpaid")
        val unpaid = result("p2") { purchaseAddon("p2", "old6-main", "PRO", "YEARLY") }
        assertEquals("BILLING_ACTION_FAILED", unpaid.getString("code"))
    }
}
