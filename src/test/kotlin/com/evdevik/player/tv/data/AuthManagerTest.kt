package com.evdevik.player.tv.data

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Drives AuthManager against a local TestServer whose answers depend on fields of the test. Login
 * and refresh mint numbered pairs (a1/r1, a2/r2 and so on), other paths succeed only with the
 * newest access token, and refreshStatus makes refresh fail. Time comes from the now field, passed
 * as the manager's clock, and tokens go to an in-memory vault, so expiry and storage are checked
 * without waits or a keystore. The client adds the manager's interceptor and authenticator, which
 * attach tokens and renew them.
 */
class AuthManagerTest {
    /**
     * Holds a single origin and token pair; read returns null for any other origin, which the
     * restore test relies on.
     */
    private class MemoryVault : TokenVault {
        var entry: Pair<String, String>? = null
        override fun read(origin: String) = entry?.takeIf { it.first == origin }?.second
        override fun write(origin: String, refreshToken: String) { entry = origin to refreshToken }
        override fun clear() { entry = null }
    }

    private var now = 0L
    private var issued = 0
    private var accepted: String? = null
    private var refreshStatus = 200
    private val vault = MemoryVault()

    // Tokens live 10 min (expiresAt − lastActiveAt), so the local expiry is now + 600 000 ms.
    private fun tokens(): String {
        // From this point only the newest access token is accepted, so every earlier one gets 401.
        issued++
        accepted = "a$issued"
        return """{"user":{"id":1,"username":"admin","role":"admin"},"session":{"id":"s1","lastActiveAt":"2024-01-01T00:00:00Z"},
            "accessToken":"a$issued","refreshToken":"r$issued","expiresAt":"2024-01-01T00:10:00Z"}"""
    }

    private val server = TestServer { call ->
        when (call.path) {
            "/api/auth/login" -> 200 to tokens()
            "/api/auth/refresh" -> if (refreshStatus == 200) 200 to tokens() else refreshStatus to """{"error":"invalid_refresh"}"""
            else -> if (call.auth == "Bearer $accepted") 200 to "{}" else 401 to """{"error":"unauthorized"}"""
        }
    }
    private val origin = server.origin
    private val plain = OkHttpClient()
    /**
     * The lambda reads now on every call, so a test moves time just by assigning the field.
     */
    private val auth = AuthManager(vault, plain) { now }
    private val client = plain.newBuilder().addInterceptor(auth.interceptor).authenticator(auth.authenticator).build()

    private fun get(url: HttpUrl): Int = client.newCall(Request.Builder().url(url).build()).execute().use { it.code }

    @After fun close() = server.close()

    @Test fun loginSendsBearerOnlyToTheServerOriginAndNeverOnAuthPaths() {
        assertEquals("admin", auth.login(origin, "admin", "secret").username)
        assertTrue(server.calls[0].body.contains("\"username\":\"admin\""))
        assertEquals("r1", vault.read(origin.toString()))
        assertEquals(AuthState.SignedIn::class, auth.state.value::class)

        assertEquals(200, get(origin.resolve("/api/library")!!))
        assertEquals("Bearer a1", server.calls.last().auth)
        get(origin.resolve("/api/auth/logout")!!)
        // Auth endpoints get no Authorization header, even on the signed-in origin.
        assertNull(server.calls.last().auth)
        TestServer { 200 to "{}" }.use { other ->
            get(other.origin.resolve("/api/library")!!)
            // A request to a different origin never carries the token.
            assertNull(other.calls.single().auth)
        }
    }

    @Test fun refreshesWithRotationOn401AndBeforeExpiry() {
        auth.login(origin, "admin", "secret")
        accepted = null // the server revokes a1
        assertEquals(200, get(origin.resolve("/api/library")!!))
        assertTrue(server.calls.single { it.path == "/api/auth/refresh" }.body.contains("\"refreshToken\":\"r1\""))
        assertEquals("Bearer a2", server.calls.last().auth)
        assertEquals("r2", vault.read(origin.toString()))

        now = 539_000 // 61 s before expiry: reused
        assertEquals("a2", auth.accessToken())
        now = 541_000 // inside the 60 s margin: refreshed
        assertEquals("a3", auth.accessToken())
        // Two refreshes in total: one from the 401 retry above and one from the expiry margin.
        assertEquals(2, auth.refreshCount)
        assertEquals("r3", vault.read(origin.toString()))
    }

    @Test fun refreshRejectedSignsOutOtherFailuresKeepTheVault() {
        // Both 400 and 401 from refresh count as a rejection: the state becomes SignedOut with the
        // expiry message, and the vault is cleared.
        for (status in listOf(400, 401)) {
            auth.login(origin, "admin", "secret")
            refreshStatus = status
            assertNull(auth.refresh("a$issued"))
            assertEquals(AuthState.SignedOut(origin, "Votre session a expiré. Connectez-vous à nouveau."), auth.state.value)
            assertNull(vault.entry)
            refreshStatus = 200
        }
        auth.login(origin, "admin", "secret")
        // A 503 counts as a passing failure: refresh throws IOException, the vault keeps its token
        // and the state stays SignedIn.
        refreshStatus = 503
        assertThrows(IOException::class.java) { auth.refresh("a$issued") }
        assertEquals("r$issued", vault.read(origin.toString()))
        assertEquals(AuthState.SignedIn::class, auth.state.value::class)
    }

    @Test fun restoresFromTheVault() {
        // With no origin the state is NeedsServer; with an origin but no stored token it is
        // SignedOut with no message.
        auth.restore(null)
        assertEquals(AuthState.NeedsServer, auth.state.value)
        auth.restore(origin)
        assertEquals(AuthState.SignedOut(origin), auth.state.value)

        // A stored token makes restore refresh at once, rotating r0 into r1.
        vault.write(origin.toString(), "r0")
        auth.restore(origin)
        assertTrue(server.calls.single().body.contains("\"refreshToken\":\"r0\""))
        assertEquals(AuthState.SignedIn::class, auth.state.value::class)
        assertEquals("r1", vault.read(origin.toString()))

        // Nothing answers at this address, so restore ends Unreachable but keeps the token for a
        // later attempt.
        val dead = "http://localhost:1/".toHttpUrl()
        vault.write(dead.toString(), "r1")
        auth.restore(dead)
        assertEquals(AuthState.Unreachable::class, auth.state.value::class)
        assertEquals("r1", vault.read(dead.toString()))
    }
}
