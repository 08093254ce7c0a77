/*
 * Completes a coroutine waiting on a purchases query. On an OK response it resumes with the
 * returned purchases, minus any not yet in the PURCHASED state; on any other code it fails with a
 * BILLING_ACTION_FAILED NativeBillingException.
 */
package com.zalritro.android.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ActivePurchasesListener(
    private val continuation: CancellableContinuation<List<Purchase>>,
    private val bridge: NativeBillingBridge,
    private val failureMessage: String,
) : PurchasesResponseListener {
    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>) {
        // An OK result with no matching purchases resumes with an empty list, not an error.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Only purchases in the PURCHASED state are treated as active.
            continuation.resume(purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED })
        } else {
            // The text comes from bridge.billingMessage, given the result and the caller's
            // failureMessage.
            continuation.resumeWithException(
                NativeBillingException(
                    errorCode = "BILLING_ACTION_FAILED",
                    message = bridge.billingMessage(billingResult, failureMessage),
                ),
            )
        }
    }
}
