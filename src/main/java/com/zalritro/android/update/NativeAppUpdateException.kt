/*
 * Unchecked exception whose errorCode failureResult copies into the reply.
 */
package com.zalritro.android.update

internal class NativeAppUpdateException(
  val errorCode: String,
  override val message: String,
) : RuntimeException(message)
