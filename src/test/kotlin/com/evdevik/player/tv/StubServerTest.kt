/*
 * Runs the app's own EvdevikApi, signed in as admin by StubServerRule, against the stub server
 * over HTTPS in one scenario: library, favorites, playback, progress, subtitles, search, downloads
 * and token refresh. The stub keeps state across calls and reads time from
 * EvdevikStubServer.clock. Moving that clock forward drives the later stages: download progress,
 * subtitle readiness and access-token expiry. The assertions depend on each other's order, since
 * favorites, history and the download board all reflect earlier calls.
 */
package com.evdevik.player.tv

import com.evdevik.player.tv.data.ApiException
import com.evdevik.player.tv.data.ClientCapabilities
import com.evdevik.player.tv.data.CreateDownloadRequest
import com.evdevik.player.tv.data.PlaybackSessionRequest
import com.evdevik.player.tv.data.ProgressEvent
import com.evdevik.player.tv.domain.Releases
import com.evdevik.player.tv.player.playbackSessionKey
import com.evdevik.stubs.server.EvdevikStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The server stand-in, reached over HTTPS by the app's own AuthManager and EvdevikApi. */
@RunWith(RobolectricTestRunner::class)
class StubServerTest {
    @get:Rule val server = StubServerRule("admin")

    private val app get() = (RuntimeEnvironment.getApplication() as EvdevikApplication).container
    private val api get() = app.api

    /**
     * Runs a call that is expected to fail and returns its HTTP status and error code, or null if
     * it succeeds; exceptions other than ApiException still propagate and fail the test.
     */
    private suspend fun code(block: suspend () -> Unit) =
        try { block(); null } catch (e: ApiException) { e.status to e.code }

    @Test fun servesTheAppsCallsFromItsDataAndState() = runBlocking {
        assertTrue(api.library().items.size >= 6)
        assertEquals(404 to "not_found", code { api.media(999) })
        api.addFavorite(104)
        assertEquals(listOf(104L), api.favorites().mediaIds)

        val session = api.createPlaybackSession(PlaybackSessionRequest(101, ClientCapabilities(true, false, false), 1200.0))
        // The progress report must carry the key taken from the session's stream URL; a made-up
        // 24-character key is refused just below with playback_session_not_found.
        val key = playbackSessionKey(session.playback.streamUrl)!!
        assertEquals(1200.0, session.requestedStartSeconds)
        api.reportProgress(ProgressEvent(101, key, 1, "e1", 1300.0, 6120.0))
        assertEquals(1300.0, api.history().items.single().positionSeconds, 0.0)
        assertEquals(404 to "playback_session_not_found", code { api.reportProgress(ProgressEvent(101, "x".repeat(24), 2, "e2", 1.0, 1.0)) })
        val text = session.tracks.subtitles.first { it.text }.url!!
        // The first fetch of the text subtitle answers 202, meaning it is not ready yet; after the
        // clock jump the same URL returns a WEBVTT body.
        assertEquals(202, api.subtitle(text).first)
        assertTrue(session.tracks.subtitles.any { !it.text })

        val release = api.search("nuit polaire", "c411", "movie").results.first { it.seeders!! > 0 }
        val request = CreateDownloadRequest(Releases.validatedDownloadUri(release)!!, "movie", "c411", release.resultId, mediaItemId = 104)
        assertEquals("qbittorrent", api.createDownload(request).engineName)
        // Sending the same request again is refused with 409, so the stub treats a second
        // identical request as a duplicate download.
        assertEquals(409 to "download_already_exists", code { api.createDownload(request) })
        assertEquals("queued", api.downloadBoard(50, 0).items.single().status)
        assertEquals("yggreborn", api.searchSources().alternatives.single().id)

        // Later on: the download moves on, the subtitle is ready, the access token has expired and is refreshed.
        val start = System.currentTimeMillis()
        // Every later call sees this fixed time. A refreshCount of 1 shows that one refresh served
        // all the calls that follow the jump.
        EvdevikStubServer.clock = { start + 16 * 60_000 }
        assertEquals("completed", api.downloadBoard(50, 0).items.single().status)
        assertEquals(1, app.auth.refreshCount)
        assertTrue(api.subtitle(text).second!!.startsWith("WEBVTT"))
        assertTrue(api.library().items.single { it.id == 104L }.localAvailable)
    }
}
