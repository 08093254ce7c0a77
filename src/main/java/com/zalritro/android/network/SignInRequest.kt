/*
 * Pairs a user identifier with a password for a sign-in request.
 */
package com.zalritro.android.network

data class SignInRequest(
    val identifier: String,
    val password: String
)
