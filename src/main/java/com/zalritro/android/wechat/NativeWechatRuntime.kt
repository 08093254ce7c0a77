/*
 * Snapshot of the environment: shell, platform, provider, install and configuration flags, and app
 * version.
 */
package com.zalritro.android.wechat

internal data class NativeWechatRuntime(
  val shell: String,
  val platform: String,
  val provider: String,
  val appInstalled: Boolean,
  val appIdConfigured: Boolean,
  val loginSupported: Boolean,
  val versionName: String,
  val versionCode: String
)
