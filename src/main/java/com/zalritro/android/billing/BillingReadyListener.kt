/*
 * Bridges billing client connection setup to a suspended coroutine. A successful setup resumes it,
 * while a failed setup or a disconnect fails it with BILLING_NOT_READY. Both callbacks hold the
 * same continuation, so only the first outcome may complete it.
 */
package com.zalritro.android.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class BillingReadyListener internal constructor(
    private val continuation: CancellableContinuation<Unit>,
    private val bridge: NativeBillingBridge,
) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            continuation.resume(Unit)
        } else {
            // A non-OK setup code fails, with the text built by the bridge from the result or from
            // the fixed fallback.
            continuation.resumeWithException(
                NativeBillingException(
                    errorCode = "BILLING_NOT_READY",
                    message = bridge.billingMessage(billingResult, "Google Play Billing 尚未就绪。"),
                ),
            )
        }
    }

    override fun onBillingServiceDisconnected() {
        // A disconnect after setup has already resumed must not resume again.
        if (continuation.isActive) {
            // No BillingResult exists here, so the message is fixed text.
            continuation.resumeWithException(
                NativeBillingException(
                    errorCode = "BILLING_NOT_READY",
                    message = "Google Play 服务连接已断开。",
                ),
            )
        }
    }
}
