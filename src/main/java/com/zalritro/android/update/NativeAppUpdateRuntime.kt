/*
 * Groups required fields with no defaults. Here versionCode is a String, unlike the Int version
 * codes in the policy.
 */
package com.zalritro.android.update

internal data class NativeAppUpdateRuntime(
  val shell: String,
  val platform: String,
  val provider: String,
  val packageName: String,
  val storeUrl: String,
  val updateSupported: Boolean,
  val versionName: String,
  val versionCode: String,
)
