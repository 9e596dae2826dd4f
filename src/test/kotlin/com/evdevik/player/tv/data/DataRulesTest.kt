/*
 * Checks data-layer rules that need no running app. It covers how ApiException reads an error
 * response, how ServerConfig.parse turns typed text into an HTTPS origin or a French message, how
 * EvdevikApi reports errors and resolves relative URLs, and how LibraryRepository reuses library
 * and search results for a time. Responses come either from a hand-built OkHttp Response or from a
 * local TestServer.
 */
package com.evdevik.player.tv.data

import android.app.Application
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Under Robolectric: in a plain JVM, coroutines probe android.os.Build on the shared class loader,
// which breaks the Robolectric tests that run after.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataRulesTest {
    /**
     * Builds a response without any network, so ApiException.from can be given any chosen status
     * and body.
     */
    private fun response(status: Int, body: String) = Response.Builder()
        .request(Request.Builder().url("http://localhost/").build()).protocol(Protocol.HTTP_1_1)
        .code(status).message("x").body(body.toResponseBody()).build()

    @Test fun apiExceptionKeepsTheStatusAndOnlyShortCodes() {
        val kept = ApiException.from(response(409, """{"error":"download_already_exists"}"""))
        assertEquals(409 to "download_already_exists", kept.status to kept.code)
        // The status is always kept, but the code is dropped in four cases: it has capitals and a
        // space, the body is not JSON, the code is 81 characters long, or the body is padded past
        // 4100 characters.
        val dropped = listOf(
            """{"error":"Bad Code"}""", "<html>oops</html>", """{"error":"${"a".repeat(81)}"}""",
            """{"error":"x","pad":"${"a".repeat(4100)}"}""",
        )
        for (body in dropped) {
            val e = ApiException.from(response(502, body))
            assertEquals(502 to null, e.status to e.code)
        }
    }

    @Test fun serverConfigParse() {
        // Valid input is trimmed, gets https when it has no scheme, and is cut to scheme, host and
        // port with a trailing slash. A trailing api/ path is dropped, while any other path is
        // refused.
        fun valid(input: String) = (ServerConfig.parse(input) as ServerConfig.Result.Valid).origin.toString()
        fun invalid(input: String) = (ServerConfig.parse(input) as ServerConfig.Result.Invalid).message
        assertEquals("https://evdevik.example.org/", valid("  evdevik.example.org "))
        assertEquals("https://evdevik.local:8443/", valid("https://evdevik.local:8443/api/"))
        assertEquals("Indiquez l’adresse du serveur Evdevik.", invalid(" "))
        assertEquals("L’adresse ne doit pas contenir d’espace.", invalid("evdevik .org"))
        assertEquals("Adresse invalide.", invalid("https://"))
        // Plain http is refused outright; it is not upgraded to https.
        assertEquals(
            "Le serveur doit être joint en HTTPS : la session et les vidéos ne passent jamais en clair.",
            invalid("http://evdevik.example.org"),
        )
        assertEquals("L’adresse ne doit pas contenir d’identifiant ni de mot de passe.", invalid("https://u:p@evdevik.org"))
        assertEquals("Indiquez seulement l’adresse du serveur, sans paramètre.", invalid("https://evdevik.org/?a=1"))
        assertEquals(
            "Indiquez l’adresse racine du serveur (par exemple https://evdevik.example.org).",
            invalid("https://evdevik.org/media"),
        )
    }

    @Test fun apiErrorsAndAbsoluteUrls() = runBlocking {
        // With no origin, a call throws ApiException with status 0, and absolute returns null.
        val none = EvdevikApi(OkHttpClient()) { null }
        assertEquals(0, assertThrows(ApiException::class.java) { runBlocking { none.featured() } }.status)
        assertNull(none.absolute("/api/images/1/poster.png"))
        TestServer { 404 to """{"error":"not_found"}""" }.use { server ->
            val api = EvdevikApi(OkHttpClient()) { server.origin }
            val e = assertThrows(ApiException::class.java) { runBlocking { api.media(5) } }
            assertEquals(404 to "not_found", e.status to e.code)
            // absolute joins a path to the origin and returns null for blank input.
            assertEquals("${server.origin}api/images/1/poster.png", api.absolute("/api/images/1/poster.png"))
            assertNull(api.absolute(" "))
            // subtitle returns the HTTP status as its first value instead of throwing, so a 404
            // comes back as a number.
            assertEquals(404, api.subtitle("/api/playback/subtitles/t/2.vtt").first)
        }
    }

    @Test fun libraryAndSearchesAreReusedUntilTheyExpire() = runBlocking {
        TestServer { call ->
            if (call.path.startsWith("/api/search")) 200 to """{"query":"matrix","total":0}"""
            else 200 to """{"items":[{"id":"7","item_type":"movie","title":"Matrix"}]}"""
        }.use { server ->
            var now = 1_000L
            val repository = LibraryRepository(EvdevikApi(OkHttpClient()) { server.origin }) { now }
            fun fetched(prefix: String) = server.calls.count { it.path.startsWith(prefix) }

            assertEquals(7L, repository.load().single().id)
            // The first load was at 1 000 ms; at 60 999 ms the cached library is still used.
            now += 59_999
            repository.load()
            assertEquals(1, fetched("/api/library"))
            // Exactly 60 000 ms after the first load the cache has expired and load fetches again;
            // force always fetches, bringing the count to 3.
            now += 1
            repository.load()
            repository.load(force = true)
            assertEquals(3, fetched("/api/library"))
            assertEquals(7L, repository.find(7)?.id)

            // Searches share a cache entry when the queries differ only in spacing and case, so
            // the second call causes no request.
            repository.search("Matrix", "c411", null)
            repository.search("  matrix ", "c411", null)
            assertEquals(1, fetched("/api/search"))
            now += 120_000
            repository.search("Matrix", "c411", null)
            assertEquals(2, fetched("/api/search"))
            // The request keeps the query as typed, and the null type is left out of the query
            // string.
            assertEquals("/api/search?q=Matrix&source=c411", server.calls.last().path)
        }
    }
}
