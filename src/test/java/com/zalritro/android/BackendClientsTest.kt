/*
 * Runs the auth repository and the push-token syncer against StubBackend, started before each
 * test, which tracks calls per path and the push tokens it stores. Each test signs up a new email
 * so accounts never clash. Push syncing finishes after syncIfPossible returns, so the tests poll
 * the old6_push preferences for the last synced token before comparing the register call count
 * with the one read before the sync.
 */
package com.zalritro.android

import android.content.Context
import com.zalritro.android.network.AuthRepository
import com.zalritro.android.network.AuthResult
import com.zalritro.android.notifications.PushSyncer
import com.zalritro.android.notifications.PushTokenStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class BackendClientsTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val register = "/api/mobile-push/register"

    @Before
    fun startServers() = StubBackend.start()

    private fun newEmail(tag: String) = "$tag-${System.nanoTime()}@example.com"

    /**
     * Polls up to 100 times with 100 ms sleeps, roughly ten seconds, for fcm_token_last_synced to
     * equal token; false means it never did.
     */
    private fun synced(token: String): Boolean {
        val prefs = context.getSharedPreferences("old6_push", Context.MODE_PRIVATE)
        repeat(100) {
            if (prefs.getString("fcm_token_last_synced", null) == token) return true
            Thread.sleep(100)
        }
        return false
    }

    @Test
    fun signUpThenSignInAndWrongPasswordOrTakenEmailFail() = runBlocking {
        val repository = AuthRepository()
        val email = newEmail("auth")
        val signedUp = repository.signUp(email, "secret-pass") as AuthResult.Success
        assertEquals(email, signedUp.email)
        val signedIn = repository.signIn(email, "secret-pass") as AuthResult.Success
        assertEquals(email, signedIn.email)
        // Sign-in issues a token different from the one sign-up returned.
        assertTrue(signedIn.token.isNotBlank() && signedIn.token != signedUp.token)
        assertTrue(repository.signIn(email, "wrong-pass") is AuthResult.Error)
        assertTrue(repository.signUp(email, "other-pass") is AuthResult.Error)
    }

    @Test
    fun pushTokenIsRegisteredOnceAndBadTokensAreNeverSent() {
        val session = runBlocking { (AuthRepository().signUp(newEmail("push"), "secret-pass") as AuthResult.Success).token }
        PushTokenStore.save(context, "fcm-token-one")
        val before = StubBackend.callCount(register)
        // Without a token argument the syncer sends the one saved just before.
        PushSyncer.syncIfPossible(context, sessionToken = session)
        assertTrue(synced("fcm-token-one"))
        assertEquals(before + 1, StubBackend.callCount(register))
        assertTrue("fcm-token-one" in StubBackend.pushTokens.values)

        // The same token within six hours, a JWT-like one and an over-long one send nothing.
        PushSyncer.syncIfPossible(context, sessionToken = session)
        PushSyncer.syncIfPossible(context, session, "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0.c2ln")
        PushSyncer.syncIfPossible(context, session, "f".repeat(513))
        // The half-second sleep leaves time for any background send to reach the stub before the
        // count is compared.
        Thread.sleep(500)
        assertEquals(before + 1, StubBackend.callCount(register))
    }

    @Test
    fun unauthorizedSyncRetriesOnceWithTheStoredSession() {
        val stored = runBlocking { (AuthRepository().signUp(newEmail("retry"), "secret-pass") as AuthResult.Success).token }
        // commit writes synchronously, so the stored session is in old6_auth before the sync
        // starts.
        context.getSharedPreferences("old6_auth", Context.MODE_PRIVATE).edit().putString("clerk_session_token", stored).commit()
        val before = StubBackend.callCount(register)
        // The call with sess_expired and the retry with the stored session both hit the register
        // path, which is why the count rises by two.
        PushSyncer.syncIfPossible(context, sessionToken = "sess_expired", token = "fcm-token-two")
        assertTrue(synced("fcm-token-two"))
        assertEquals(before + 2, StubBackend.callCount(register))
    }
}
