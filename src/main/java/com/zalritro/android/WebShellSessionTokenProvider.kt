/*
 * Returns the current session token, reading the State anew on each call.
 */
package com.zalritro.android

import androidx.compose.runtime.State

internal class WebShellSessionTokenProvider(
    private val latestSessionToken: State<String>
) : () -> String {
    override fun invoke(): String = latestSessionToken.value
}
