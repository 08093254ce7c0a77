/*
 * Unchecked exception that pairs a string error code with its message.
 */
package com.zalritro.android.wechat

internal class NativeWechatException(
  val errorCode: String,
  override val message: String
) : RuntimeException(message)
