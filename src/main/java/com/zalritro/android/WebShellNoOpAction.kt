/*
 * Shared singleton action that does nothing when invoked, usable as a default.
 */
package com.zalritro.android

internal object WebShellNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
