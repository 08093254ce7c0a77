/*
 * Retrofit interface whose suspend calls post the sign-in and sign-up request bodies and return
 * the decoded AuthResponse.
 */
package com.zalritro.android.network

import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {
    @POST("/api/mobile-auth/sign-in")
    suspend fun signIn(@Body req: SignInRequest): AuthResponse

    @POST("/api/mobile-auth/sign-up")
    suspend fun signUp(@Body req: SignUpRequest): AuthResponse
}
