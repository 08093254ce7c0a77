/*
 * Enumerates three locales, each paired with a short path-segment string.
 */
package com.zalritro.android

enum class Old6Locale(val pathSegment: String) {
    ZH("zh"),
    EN("en"),
    FR("fr"),
}
