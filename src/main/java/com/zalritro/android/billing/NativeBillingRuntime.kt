/*
 * Immutable snapshot of the billing runtime: host shell, platform, provider, environment, app
 * version, and which store actions are supported.
 */
package com.zalritro.android.billing

internal data class NativeBillingRuntime(
    val shell: String,
    val platform: String,
    val purchaseSupported: Boolean,
    val restoreSupported: Boolean,
    val manageSupported: Boolean,
    val provider: String,
    val environment: String,
    val versionName: String,
    val versionCode: String,
)
