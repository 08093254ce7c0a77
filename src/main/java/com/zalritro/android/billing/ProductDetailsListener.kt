/*
 * Completes a coroutine waiting on a single-product details query. An OK response resumes with the
 * first returned ProductDetails, or fails with BILLING_INVALID_REQUEST and missingProductMessage
 * when the list is empty. Any other response code fails with BILLING_ACTION_FAILED.
 */
package com.zalritro.android.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ProductDetailsListener(
    private val continuation: CancellableContinuation<ProductDetails>,
    private val missingProductMessage: String,
    private val bridge: NativeBillingBridge,
) : ProductDetailsResponseListener {
    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsList: MutableList<ProductDetails>,
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Only the first entry is used, so any further entries are ignored.
            val details = productDetailsList.firstOrNull()
            if (details != null) {
                continuation.resume(details)
            } else {
                // An empty list under an OK code counts as a bad request, not a billing failure.
                continuation.resumeWithException(
                    NativeBillingException("BILLING_INVALID_REQUEST", missingProductMessage),
                )
            }
        } else {
            // The text is built by the bridge from the result or from the fixed fallback.
            continuation.resumeWithException(
                NativeBillingException(
                    errorCode = "BILLING_ACTION_FAILED",
                    message = bridge.billingMessage(billingResult, "查询 Google Play 商品失败。"),
                ),
            )
        }
    }
}
