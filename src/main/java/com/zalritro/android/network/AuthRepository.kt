/*
 * Turns AuthApi calls into AuthResult values. Each public method sends its request. Any thrown
 * exception becomes an Error carrying the exception message, or a fixed fallback text when that
 * message is null. A returned reply passes through toResult.
 */
package com.zalritro.android.network

class AuthRepository(private val api: AuthApi = RetrofitProvider.authApi) {
    suspend fun signIn(identifier: String, password: String): AuthResult {
        return try {
            toResult(api.signIn(SignInRequest(identifier, password)), identifier)
        } catch (e: Exception) {
            AuthResult.Error(e.message ?: "网络异常，请稍后再试")
        }
    }

    suspend fun signUp(email: String, password: String): AuthResult {
        return try {
            toResult(api.signUp(SignUpRequest(email, password)), email)
        } catch (e: Exception) {
            AuthResult.Error(e.message ?: "网络异常，请稍后再试")
        }
    }

    /**
     * Checks run in order: a non-blank server error wins even when a token is present, then a null
     * or blank token is an Error. For example, {sessionToken:"t", user:null} signed in as "a@b"
     * gives Success("t", "a@b").
     */
    private fun toResult(res: AuthResponse, fallbackEmail: String?): AuthResult {
        if (!res.error.isNullOrBlank()) return AuthResult.Error(res.error)
        val token = res.sessionToken
        if (token.isNullOrBlank()) return AuthResult.Error("未返回会话令牌，请稍后再试")
        val email = res.user?.email ?: fallbackEmail
        return AuthResult.Success(token, email)
    }
}
