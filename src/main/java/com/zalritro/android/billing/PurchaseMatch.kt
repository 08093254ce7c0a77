/*
 * Immutable record linking one addon code and billing interval to a single store product ID.
 */
package com.zalritro.android.billing

internal data class PurchaseMatch(
    val addonCode: String,
    val interval: String,
    val productId: String,
)
