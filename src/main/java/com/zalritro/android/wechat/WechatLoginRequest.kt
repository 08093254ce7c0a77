/*
 * Four strings describing a login request: locale, view, intent and return URL.
 */
package com.zalritro.android.wechat

internal data class WechatLoginRequest(
  val locale: String,
  val authView: String,
  val intent: String,
  val returnBackUrl: String
)
