/*
 * Auth reply body whose fields are all nullable and default to null; AuthRepository decides the
 * outcome from error and sessionToken.
 */
package com.zalritro.android.network

data class AuthResponse(
    val sessionToken: String? = null,
    val sessionId: String? = null,
    val user: UserDto? = null,
    val error: String? = null,
)
