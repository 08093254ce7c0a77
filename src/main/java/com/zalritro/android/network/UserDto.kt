/*
 * Carries a user's id and email, either of which may be null.
 */
package com.zalritro.android.network

data class UserDto(
    val id: String?,
    val email: String?
)
