/*
 * Holds one billing action's outcome; only action, requestId, ok, message and runtime lack
 * defaults.
 */
package com.zalritro.android.billing

import com.google.gson.annotations.SerializedName

/**
 * Gson serializes errorCode under the key code and data under payload.
 */
internal data class NativeBillingBridgeResult(
  val type: String = "billing_result",
  val action: String,
  val requestId: String?,
  val ok: Boolean,
  @SerializedName("code") val errorCode: String? = null,
  val message: String,
  val storeId: String? = null,
  val addonCode: String? = null,
  val interval: String? = null,
  val themeKey: String? = null,
  val productId: String? = null,
  val runtime: NativeBillingRuntime,
  @SerializedName("payload") val data: Map<String, Any?>? = null
)
