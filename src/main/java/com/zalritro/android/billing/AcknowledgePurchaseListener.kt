/*
 * Turns the acknowledge callback into the outcome of a waiting coroutine: an OK response resumes
 * it with Unit, and any other code resumes it with a NativeBillingException.
 */
package com.zalritro.android.billing

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class AcknowledgePurchaseListener(
    private val continuation: CancellableContinuation<Unit>,
    private val bridge: NativeBillingBridge,
    private val failureMessage: String,
) : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            continuation.resume(Unit)
        } else {
            // Every non-OK code fails with BILLING_ACTION_FAILED; the text comes from
            // bridge.billingMessage, given the result and the caller's failureMessage.
            continuation.resumeWithException(
                NativeBillingException(
                    errorCode = "BILLING_ACTION_FAILED",
                    message = bridge.billingMessage(billingResult, failureMessage),
                ),
            )
        }
    }
}
