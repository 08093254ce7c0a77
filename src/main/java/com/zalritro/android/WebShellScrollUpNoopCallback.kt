/*
 * Shared callback that takes a string and discards it.
 */
package com.zalritro.android

internal val webShellScrollUpNoopCallback: (String) -> Unit = { _ -> }
