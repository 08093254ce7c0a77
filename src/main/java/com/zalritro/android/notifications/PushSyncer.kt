/*
 * Registers the device push token with the server's mobile-push endpoint, authenticating with the
 * session token stored in the auth preferences. syncIfPossible checks its inputs and skips the
 * call when the same token was synced within six hours. Otherwise it runs the POST on the IO
 * dispatcher. syncOnce sends one request and, on success, records the token and the time. A 401
 * response triggers one retry after 1.5 seconds with whatever session token is stored by then.
 */
package com.zalritro.android.notifications

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object PushSyncer {
    /**
     * 6 h × 60 min × 60 s × 1000 ms = 21,600,000 ms, the time before an unchanged token is sent
     * again.
     */
    private const val RESYNC_INTERVAL_MS = 6L * 60L * 60L * 1000L
    private val client = OkHttpClient()

    /**
     * True only if the value starts with "eyJ" and has two or more dots, so a session-token-shaped
     * string is refused as a push token.
     */
    private fun looksLikeJwt(value: String): Boolean {
        if (!value.startsWith("eyJ")) return false
        return value.count { it == '.' } >= 2
    }

    /**
     * Explicit arguments win; a null argument falls back to stored preferences. Returns at once
     * without reporting any outcome.
     */
    fun syncIfPossible(
        context: Context,
        sessionToken: String? = null,
        token: String? = null
    ) {
        val jwt = sessionToken ?: getSessionToken(context)
        val fcmToken = token ?: PushTokenStore.get(context)
        if (jwt.isNullOrBlank() || fcmToken.isNullOrBlank()) return
        // For example, a 600-character token is skipped, as is any JWT-shaped one.
        if (looksLikeJwt(fcmToken) || fcmToken.length > 512) {
            Log.w("Old6Push", "skip invalid push token candidate len=${fcmToken.length}")
            return
        }

        val prefs = context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE)
        val lastSynced = prefs.getString(LAST_SYNCED, null)
        val lastSyncedAt = prefs.getLong(LAST_SYNCED_AT, 0L)
        val now = System.currentTimeMillis()
        // A token different from the last synced one is always sent. The same token is skipped if
        // it was synced 2 hours ago but sent again if synced 7 hours ago.
        if (lastSynced == fcmToken && now - lastSyncedAt < RESYNC_INTERVAL_MS) return

        // A fresh scope per call, tied to no lifecycle, so the blocking execute stays off the
        // caller's thread.
        CoroutineScope(Dispatchers.IO).launch {
            val status = syncOnce(jwt, fcmToken, prefs)
            // On 401, retry once with the session token currently stored.
            if (status == 401) {
                delay(1500)
                // This may be the same token that just failed; the retry is sent anyway and its
                // status is ignored.
                val freshJwt = getSessionToken(context)
                if (!freshJwt.isNullOrBlank()) {
                    syncOnce(freshJwt, fcmToken, prefs)
                }
            }
        }
    }

    /**
     * Returns the HTTP status code, or null when building or sending the request throws.
     */
    private fun syncOnce(jwt: String?, fcmToken: String, prefs: SharedPreferences): Int? {
        val status: Int
        return try {
            val base = "https://www.service.example".trimEnd('/')
            val url = "$base/api/mobile-push/register"
            Log.i("Old6Push", "sync token attempt len=${fcmToken.length} prefix=${fcmToken.take(16)}")
            val payload = JSONObject()
                .put("token", fcmToken)
                .put("platform", "android")
                .toString()
            val body = payload.toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(url)
                .post(body)
                .header("Content-Type", "application/json")
                .header("Cookie", "__session=$jwt")
                .header("Authorization", "Bearer $jwt")
                .build()
            // use closes the response after the status and body are read.
            client.newCall(request).execute().use { response ->
                status = response.code
                // Only a 2xx status records the sync, so a failed token is sent again on the next
                // call.
                if (response.isSuccessful) {
                    prefs.edit()
                        .putString(LAST_SYNCED, fcmToken)
                        .putLong(LAST_SYNCED_AT, System.currentTimeMillis())
                        .apply()
                    Log.i("Old6Push", "FCM token synced")
                } else {
                    Log.w("Old6Push", "FCM token sync failed: $status ${response.body?.string()?.take(200).orEmpty()}")
                }
            }
            status
        } catch (e: Exception) {
            Log.w("Old6Push", "FCM token sync error", e)
            null
        }
    }

    private fun getSessionToken(context: Context): String? {
        val prefs = context.getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE)
        return prefs.getString(AUTH_KEY, null)
    }

    /**
     * Same file name as PushTokenStore's, so the synced markers sit beside the stored token under
     * different keys.
     */
    private const val PUSH_PREFS = "old6_push"
    private const val LAST_SYNCED = "fcm_token_last_synced"
    private const val LAST_SYNCED_AT = "fcm_token_last_synced_at"
    private const val AUTH_PREFS = "old6_auth"
    private const val AUTH_KEY = "clerk_session_token"
}
