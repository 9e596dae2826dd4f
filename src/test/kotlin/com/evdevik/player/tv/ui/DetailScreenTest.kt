/*
 * Title page tests against the stub server. A film is resumed from its saved position and a series
 * is browsed, favourited and played. An unknown id shows its message, and a season answered late
 * does not overwrite a newer choice. Every test starts with progress seeded on title 101, and the
 * last test drives DetailViewModel directly instead of through the screen.
 */
package com.evdevik.player.tv.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewModelScope
import androidx.navigation.compose.rememberNavController
import com.evdevik.player.tv.AppContainer
import com.evdevik.player.tv.TestSupport
import com.evdevik.player.tv.data.ClientCapabilities
import com.evdevik.player.tv.data.PlaybackSessionRequest
import com.evdevik.player.tv.data.ProgressEvent
import com.evdevik.player.tv.player.playbackSessionKey
import com.evdevik.player.tv.ui.screens.DetailScreen
import com.evdevik.player.tv.ui.screens.DetailViewModel
import com.evdevik.player.tv.ui.screens.Load
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test

/** The title page against the server stand-in: a film played from it, a series browsed, its versions, an unknown title. */
class DetailScreenTest : UiTestBase() {
    /** A saved position of 21:40 on Le Phare des Brumes (101). */
    override fun seed(app: AppContainer, test: String) = runBlocking {
        val session = app.api.createPlaybackSession(PlaybackSessionRequest(101, ClientCapabilities(true, false, false), 0.0))
        // 1300 s is 21 min 40 s, the time the resume button shows.
        app.api.reportProgress(ProgressEvent(101, playbackSessionKey(session.playback.streamUrl)!!, 1, "e1", 1300.0, 6120.0))
    }

    /** Brings a line of the page into view, as the remote's focus would. */
    private fun scrollTo(text: String) =
        rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Ma liste"))).performScrollToNode(hasText(text))

    /** Waits until the title page has given way to the player. */
    private fun playerShown() = rule.waitUntil(20_000) { count("Ma liste") == 0 }

    @Test fun playsAFilmAndBrowsesASeriesFromTheirPages() {
        // From Home, the film resumes at its saved position or starts over.
        clickCard("Le Phare des Brumes")
        see("Reprendre à 21:40")
        // Each of these labels appears exactly once on the page.
        listOf("Depuis le début", "Disponible", "Autres versions").forEach { assertEquals(1, count(it)) }
        click("Reprendre à 21:40")
        playerShown()
        // Back closes the player's controls first, then the player.
        rule.waitUntil(20_000) { back(); count("Ma liste") > 0 }
        back()

        // A series: its first available season, another season's episodes, then Ma liste.
        click("Séries")
        clickCard("Les Veilleurs")
        see("Ma liste")
        scrollTo("S01E01 · Le Signal")
        click("Saison 2")
        see("S02E01 · Tutelle")
        scrollTo("S02E03 · Zénith")
        // Exactly one episode of season 2 is marked as still to download.
        assertEquals(1, count("À télécharger"))
        click("Ma liste")
        see("Ajouté à Ma liste.")
        // The server's list now holds only series 201.
        assertEquals(listOf(201L), runBlocking { app.api.favorites().mediaIds })
        click("Autres versions")
        see("Versions de Les Veilleurs")
        back()
        scrollTo("S02E01 · Tutelle")
        click("S02E01 · Tutelle")
        playerShown()
    }

    @Test fun unknownTitleShowsItsMessage() {
        // The screen is set straight to id 999, which the stub catalogue does not have.
        rule.runOnUiThread { rule.activity.setContent { DetailScreen(999, rememberNavController()) } }
        see("Ce titre n’existe plus dans le catalogue.")
        // Retrying reloads and lands on the same message.
        click("Réessayer")
        see("Ce titre n’existe plus dans le catalogue.")
    }

    /** Waits for [done], letting the main thread run what the model's coroutines post to it meanwhile. */
    private fun settle(done: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); done() }

    @Test fun anEarlierSeasonAnsweringLastLeavesTheChosenSeasonsEpisodes() {
        // A model built outside any screen for series 201, so its load states can be polled
        // directly.
        val model = DetailViewModel(app, 201)
        settle { model.episodes is Load.Ready }
        val (first, second) = (model.data as Load.Ready).value.detail.seasons
        // A loopback socket with backlog 50 that is never accepted or answered, so a request sent
        // to it hangs until the socket closes.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            // Season 1 is asked of a server that holds the request unanswered; season 2 of the real one.
            app.auth.restore("https://localhost:${silent.localPort}".toHttpUrl())
            model.selectSeason(first)
            TestSupport.signIn()
            model.selectSeason(second)
            // Season 2's episodes arrive while season 1's request is still hanging.
            settle { model.episodes is Load.Ready }
        }
        // Season 1's request fails once its server is gone, after season 2's episodes came.
        settle { model.viewModelScope.coroutineContext.job.children.none() }
        // The late failure left the chosen season's list in place: its first episode is still
        // season 2's Tutelle.
        assertEquals("Tutelle", (model.episodes as Load.Ready).value.first().title)
    }
}
