/*
 * The JSON envelope posted to the page. Fields are renamed to ok, code and payload, and type
 * defaults to app_update_result.
 */
package com.zalritro.android.update

import com.google.gson.annotations.SerializedName

internal data class NativeAppUpdateBridgeResult(
  val type: String = "app_update_result",
  val action: String,
  val requestId: String,
  @SerializedName("ok") val success: Boolean,
  @SerializedName("code") val errorCode: String? = null,
  val message: String,
  val runtime: NativeAppUpdateRuntime,
  @SerializedName("payload") val state: Map<String, Any?>? = null,
)
