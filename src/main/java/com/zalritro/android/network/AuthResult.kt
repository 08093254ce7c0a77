/*
 * Outcome of an auth call. AuthRepository builds Success only with a non-blank token; its email
 * may still be null.
 */
package com.zalritro.android.network

sealed class AuthResult {
    data class Success(val token: String, val email: String?) : AuthResult()
    data class Error(val message: String) : AuthResult()
}
