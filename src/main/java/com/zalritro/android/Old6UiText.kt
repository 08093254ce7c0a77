/*
 * Holds one set of user-facing labels and messages, with helpers that build the download and save
 * notices from a stored prefix.
 */
package com.zalritro.android

data class Old6UiText(
    val heroTitle: String,
    val heroTagline: String,
    val connectingLabel: String,
    val loadingLabel: String,
    val pageRestoringTitle: String,
    val connectionLostTitle: String,
    val pageRestoringMessage: String,
    val connectionLostMessage: String,
    val refreshNow: String,
    val retryLabel: String,
    val shareLabel: String,
    val downloadInProgress: String,
    val downloadFailed: String,
    val downloadStartedPrefix: String,
    val savedToDownloadsPrefix: String,
    val savedToAppStoragePrefix: String,
) {
    /**
     * This is plain concatenation with no separator, so any space or punctuation must already be
     * at the end of the prefix.
     */
    fun downloadStarted(filename: String) = "$downloadStartedPrefix$filename"
    fun savedToDownloads(filename: String) = "$savedToDownloadsPrefix$filename"
    fun savedToAppStorage(path: String) = "$savedToAppStoragePrefix$path"
}
