package com.zalritro.android.network

/**
 * Sign-up body carrying the email and password, both non-null.
 */
data class SignUpRequest(
    val email: String,
    val password: String
)
