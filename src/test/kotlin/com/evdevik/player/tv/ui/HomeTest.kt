/*
 * Home screen tests run against the stub server, each seeded by name. Resume cards come from
 * progress reported through real sessions, a failed load starts with the server down, and an empty
 * catalogue swaps the stub's whole state. The tests check the hero following focus, a refresh of
 * Ma liste on return, the Back-then-quit sequence, and retry after the server fails at start-up.
 */
package com.evdevik.player.tv.ui

import androidx.compose.ui.input.key.Key
import com.evdevik.player.tv.AppContainer
import com.evdevik.player.tv.TestSupport
import com.evdevik.player.tv.data.ClientCapabilities
import com.evdevik.player.tv.data.PlaybackSessionRequest
import com.evdevik.player.tv.data.ProgressEvent
import com.evdevik.player.tv.player.playbackSessionKey
import com.evdevik.stubs.server.EvdevikStubServer
import com.evdevik.stubs.server.StubState
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home: hero, rows, resume cards, opening a title, refresh on return, Back and exit; its error paths. */
class HomeTest : UiTestBase() {
    /**
     * The branch is chosen by the test's name; tests without one start from the stub's default
     * data.
     */
    override fun seed(app: AppContainer, test: String) = runBlocking {
        when (test) {
            "homeShowsRowsAndOpensTitles" -> { watch(app, 101, 1200.0); watch(app, 20112, 600.0) }
            "failedLoadOffersRetry" -> down()
            "emptyCatalogueSaysSo" -> {
                // The server's data without any title.
                val data = Json.parseToJsonElement(File("stubs/server/evdevik-data.json").readText()).jsonObject
                // The stub's state object is replaced by reflection with one built from the same
                // data file. Adding pairs to the JSON map overrides the media and featured keys
                // with empty arrays.
                EvdevikStubServer::class.java.getDeclaredField("state").apply { isAccessible = true }
                    .set(null, StubState(JsonObject(data + ("media" to JsonArray(emptyList())) + ("featured" to JsonArray(emptyList())))))
                // Sign-in runs after the swap, so it goes to the new state.
                TestSupport.signIn()
            }
        }
        // The when is used as a statement, so Unit gives runBlocking the result type seed returns.
        Unit
    }

    /** Plays [id] up to [at] seconds, as the player reports it. */
    private suspend fun watch(app: AppContainer, id: Long, at: Double) {
        val session = app.api.createPlaybackSession(PlaybackSessionRequest(id, ClientCapabilities(true, false, false)))
        app.api.reportProgress(ProgressEvent(id, playbackSessionKey(session.playback.streamUrl)!!, 1, "e$id", at, 0.0))
    }

    @Test fun homeShowsRowsAndOpensTitles() {
        see("Reprendre la lecture")
        see("Là où vous vous étiez arrêté.")
        see("Encore 1 h 22")
        see("S01E02 · Encore 34 min")
        // The first card (the latest watched) has focus and the hero follows it.
        see("2020  ·  Série", substring = true)
        key(Key.DirectionRight)
        // Moving right to the next card changes the hero's year and type line.
        see("2021  ·  Film", substring = true)
        scrollTo("Séries")
        scrollTo("Reprendre la lecture")

        // Opening the focused card shows its page; Ma liste is refreshed on the return.
        key(Key.DirectionCenter)
        see("Autres versions")
        // The favourite is added directly on the server while the page is open, so Ma liste can
        // only show it if Home reloads on return.
        runBlocking { app.api.addFavorite(103) }
        back()
        scrollTo("Ma liste")
        see("2021  ·  Film", substring = true)
    }

    @Test fun backGoesToTheBarThenAsksToQuit() {
        see("Ajouts récents")
        back()
        // The first Back only moves to the tab bar; no quit dialog appears yet.
        assertTrue(count("Quitter Evdevik Player ?") == 0)
        back()
        see("Quitter Evdevik Player ?")
        click("Annuler")
        assertTrue(count("Quitter Evdevik Player ?") == 0)
        back()
        click("Quitter")
        // Confirming Quitter finishes the activity.
        assertTrue(rule.activity.isFinishing)
    }

    @Test fun failedLoadOffersRetry() {
        see("Le catalogue n’a pas pu être chargé. Vérifiez la connexion puis réessayez.")
        up()
        click("Réessayer")
        see("Ajouts récents")
    }

    @Test fun emptyCatalogueSaysSo() {
        see("Le catalogue est vide. Cherchez un film ou une série dans l’onglet Recherche.")
    }

    @Test fun unreachableServerAtStartOffersRetry() {
        see("Ajouts récents")
        down()
        // The start's restore of the saved session, with the server gone.
        thread { app.auth.restore(TestSupport.origin) }.join()
        see("Le serveur Evdevik ne répond pas. Vérifiez la connexion du téléviseur.")
        up()
        click("Réessayer")
        see("Ajouts récents")
    }
}
