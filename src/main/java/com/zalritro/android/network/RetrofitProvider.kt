/*
 * Builds one shared AuthApi from Retrofit over a single OkHttp client that logs each call at basic
 * level, with Gson handling JSON bodies.
 */
package com.zalritro.android.network

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitProvider {
    private val logging = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    private val okHttp: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(logging)
        .build()

    /**
     * Created on first access only, so the Retrofit instance is built once and then reused.
     */
    val authApi: AuthApi by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl())
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApi::class.java)
    }

    private fun baseUrl(): String {
        val url = "https://www.service.example".ifBlank { "https://www.service.example" }
        return if (url.endsWith("/")) url else "$url/"
    }
}
