package com.zalritro.android.billing

/**
 * One reply sent back to the page. requestId lets the page settle the matching promise. ok selects
 * resolve or reject there, and the item fields are optional.
 */
private data class NativeBillingBridgeResult(
  val type: String = "billing_result",
  val action: String,
  val requestId: String,
  val ok: Boolean,
  val code: String? = null,
  val message: String,
  val storeId: String? = null,
  val addonCode: String? = null,
  val interval: String? = null,
  val themeKey: String? = null,
  val productId: String? = null,
  val runtime: NativeBillingRuntime,
  val payload: Map<String, Any?>? = null
)
