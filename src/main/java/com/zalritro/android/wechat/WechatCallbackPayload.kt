/*
 * Callback outcome: code and state on success, otherwise an error code and message.
 */
package com.zalritro.android.wechat

data class WechatCallbackPayload(
  val code: String?,
  val state: String?,
  val errorCode: String?,
  val errorMessage: String?
)
