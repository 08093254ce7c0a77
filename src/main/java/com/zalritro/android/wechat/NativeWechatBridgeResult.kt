/*
 * Describes one reply to a request: outcome flag, error code, message, runtime snapshot and
 * optional payload.
 */
package com.zalritro.android.wechat

internal data class NativeWechatBridgeResult(
  val type: String = "wechat_result",
  val action: String,
  val requestId: String,
  val ok: Boolean,
  val code: String? = null,
  val message: String,
  val runtime: NativeWechatRuntime,
  val payload: Map<String, Any?>? = null
)
