/*
 * Maps an addon code to its monthly and yearly store product IDs, either of which may be null.
 */
package com.zalritro.android.billing

internal data class StoreCatalogItem(
    val addonCode: String,
    val monthlyProductId: String?,
    val yearlyProductId: String?,
)
