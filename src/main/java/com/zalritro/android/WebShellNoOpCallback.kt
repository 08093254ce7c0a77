/*
 * Shared singleton callback that does nothing when invoked, usable as a default.
 */
package com.zalritro.android

internal object WebShellNoOpCallback : () -> Unit {
    override fun invoke() = Unit
}
