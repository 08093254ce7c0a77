/*
 * Shared callback that accepts a string result and ignores it.
 */
package com.zalritro.android

internal val webShellNoopEvaluateCallback: (String) -> Unit = { _ -> }
