/*
 * Holds update policy values. Every field is nullable and defaults to null, so any subset can be
 * left unset.
 */
package com.zalritro.android.update

internal data class NativeAppUpdatePolicy(
  val latestVersionCode: Int? = null,
  val latestVersionName: String? = null,
  val minimumSupportedVersionCode: Int? = null,
  val preferredUpdateMode: String? = null,
  val forceWhenBelowMinimum: Boolean? = null,
  val checkIntervalHours: Int? = null,
  val storeUrl: String? = null,
  val releaseNotes: String? = null,
)
