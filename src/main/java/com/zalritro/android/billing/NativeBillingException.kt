/*
 * Unchecked exception carrying an error code alongside its message text.
 */
package com.zalritro.android.billing

internal class NativeBillingException(
  val errorCode: String,
  override val message: String
) : RuntimeException(message)
