package com.zalritro.android.update

/**
 * type defaults to app_update_result, so callers need not set it. code and payload default to
 * null.
 */
private data class NativeAppUpdateBridgeResult(
  val type: String = "app_update_result",
  val action: String,
  val requestId: String,
  val ok: Boolean,
  val code: String? = null,
  val message: String,
  val runtime: NativeAppUpdateRuntime,
  val payload: Map<String, Any?>? = null,
)
