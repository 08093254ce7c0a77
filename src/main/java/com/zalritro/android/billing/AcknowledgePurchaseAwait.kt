/*
 * Suspends the caller until Google Play acknowledges the given purchase, returning normally on
 * success and throwing otherwise.
 */
package com.zalritro.android.billing

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun NativeBillingBridge.acknowledgePurchaseAwait(
    purchase: Purchase,
    failureMessage: String,
) = suspendCancellableCoroutine<Unit> { continuation ->
    val params = AcknowledgePurchaseParams.newBuilder()
        .setPurchaseToken(purchase.purchaseToken)
        .build()
    // Only the purchase token picks what is acknowledged; the listener resumes the coroutine.
    billingClient.acknowledgePurchase(
        params,
        AcknowledgePurchaseListener(continuation, this, failureMessage),
    )
}
