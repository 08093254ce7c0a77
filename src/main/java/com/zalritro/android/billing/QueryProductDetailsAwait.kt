/*
 * Suspends until Google Play returns details for one product, picked by productId and productType,
 * and yields that ProductDetails or throws the NativeBillingException the listener raises.
 */
package com.zalritro.android.billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun NativeBillingBridge.queryProductDetailsAwait(
    productId: String,
    productType: String,
    missingProductMessage: String,
) = suspendCancellableCoroutine<ProductDetails> { continuation ->
    val params = QueryProductDetailsParams.newBuilder()
        .setProductList(
            listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build(),
            ),
        )
        .build()
    // The listener resumes the continuation; missingProductMessage becomes the error text when no
    // details come back.
    billingClient.queryProductDetailsAsync(
        params,
        ProductDetailsListener(continuation, missingProductMessage, this),
    )
}
