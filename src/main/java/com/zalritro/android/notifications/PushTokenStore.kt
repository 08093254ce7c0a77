/*
 * Keeps the latest push token under a single key in the private "old6_push" preferences, which
 * PushSyncer reads when no token is passed to it.
 */
package com.zalritro.android.notifications

import android.content.Context

object PushTokenStore {
    private const val PREFS = "old6_push"
    private const val KEY = "fcm_token"

    fun save(context: Context, token: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY, token).apply()
    }

    fun get(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY, null)
    }
}
