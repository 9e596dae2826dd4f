/*
 * UI tests drive the player screen from a title's page against the stub server. They cover the
 * tracks panel, seeking, progress reporting on exit, resuming a converted title, and recovery from
 * a failed or expired session. The helpers poll the Compose rule while advancing the Robolectric
 * main looper, so that player callbacks and the view model's delays get to run. The stub's open
 * sessions are read by reflection into its private playback map.
 */
package com.evdevik.player.tv.player

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToKey
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.evdevik.player.tv.AppContainer
import com.evdevik.player.tv.data.ClientCapabilities
import com.evdevik.player.tv.data.PlaybackSessionRequest
import com.evdevik.player.tv.data.ProgressEvent
import com.evdevik.player.tv.ui.UiTestBase
import com.evdevik.stubs.server.EvdevikStubServer
import com.evdevik.stubs.server.StubState
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The player, opened from a title's page and run against the server stand-in; its error paths. */
class PlayerTest : UiTestBase() {
    /**
     * Only the resume test is seeded. The progress report needs the session key parsed from the
     * stream URL, and releasing the session afterwards leaves the server with no open session when
     * the test starts.
     */
    override fun seed(app: AppContainer, test: String) {
        // Orbite Basse (HEVC) was left at 20:00.
        if (test == "resumesAConvertedTitleWhereItWasLeft") runBlocking {
            val session = app.api.createPlaybackSession(PlaybackSessionRequest(102, ClientCapabilities(true, false, false)))
            val key = playbackSessionKey(session.playback.streamUrl)!!
            app.api.reportProgress(ProgressEvent(102, key, 1, "e1", 1200.0, 7380.0))
            app.api.releasePlaybackSession(key)
        }
    }

    /** Waits for [condition], moving the clock on so that the player's threads and the model's delays run. */
    private fun until(condition: () -> Boolean) =
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

    private fun shows(text: String) = until { count(text) > 0 }

    /** Opens a film's page from the Films tab. */
    private fun open(title: String) {
        click("Films")
        clickCard(title)
    }

    /** The server's open playback sessions, by key. */
    @Suppress("UNCHECKED_CAST")
    private fun sessions() = StubState::class.java.getDeclaredField("playback").apply { isAccessible = true }
        .get(EvdevikStubServer.state) as MutableMap<String, Any>

    /** The elapsed time under the seek bar, in seconds. */
    private fun clock(): Int = rule.onAllNodes(hasText(":", substring = true)).fetchSemanticsNodes()
        .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
        .single { Regex("""\d+(:\d\d)+""").matches(it) }
        .split(':').fold(0) { total, part -> total * 60 + part.toInt() }

    /** The app's ExoPlayer, from the PlayerView on screen. */
    private fun player(): Player? {
        // Depth-first search of the view tree for the first PlayerView; it yields null while no
        // player is on screen, which is what muted waits out.
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(rule.activity.window.decorView)?.player
    }

    /**
     * Waits for the player and turns its audio off: the host's stand-in AudioTrack takes audio far
     * faster than real time, whereas without audio the player keeps the (test) clock's time.
     */
    private fun muted() {
        until { player() != null }
        player()!!.apply {
            // Only the audio track type is disabled, so video keeps playing.
            trackSelectionParameters = trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
        }
    }

    private fun pause() {
        // Waits for the Pause label, presses it, then waits for the label to turn to Lecture, so
        // callers resume only once the player has really paused.
        shows("❚❚  Pause")
        click("❚❚  Pause")
        shows("▶  Lecture")
    }

    @Test fun playsATitleFromItsPage() {
        open("Le Phare des Brumes")
        click("Lecture")
        muted()
        pause()

        // Tracks panel: the session's tracks; a direct session, since the device decodes H.264.
        click("Audio et sous-titres")
        listOf("Audio", "✓  Français · VFF · AC3 5.1", "Anglais · VO · AAC stéréo", "Sous-titres", "✓  Désactivés",
            "Lecture directe du fichier").forEach { see(it) }
        // A text subtitle is fetched once the server has it ready (it answers 202 for 3 s), then applied.
        click("Anglais · English")
        shows("Préparation des sous-titres…")
        until { count("Préparation des sous-titres…") == 0 }
        // Passes only once the player has actually selected a text track, not merely once the
        // preparing message has gone.
        until { player()!!.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected } }
        pause()
        click("Audio et sous-titres")
        see("✓  Anglais · English")
        click("Français · Français (PGS) · image, non affichable")
        see("Ces sous-titres sont des images (PGS, DVD) : le serveur ne les convertit pas, ils ne peuvent pas être affichés.")

        // Controls: −10 s, +30 s, then the focused seek bar (±10 s, OK plays).
        click("−10 s")
        // With playback paused each seek moves the clock by exactly its step. +30 s gives
        // start+30, Right adds 10 for start+40, and Left returns to start+30.
        val start = clock()
        click("+30 s")
        until { clock() == start + 30 }
        key(Key.DirectionRight)
        until { clock() == start + 40 }
        key(Key.DirectionLeft)
        until { clock() == start + 30 }
        key(Key.DirectionCenter)
        pause()
        click("+30 s")
        // This position is what the server should record when Back leaves the player.
        val left = clock()

        // Back leaves the paused player: the position is reported, the session released.
        back()
        // History holds only this title, and its reported position, truncated to whole seconds,
        // must equal the on-screen clock.
        until { runBlocking { app.api.history() }.items.single().positionSeconds.toInt() == left }
        until { sessions().isEmpty() }
        back()
        back()
        // Two more Backs reach Home; scrolling the lazy list to the "resume" key is retried until
        // that row exists.
        until { runCatching { rule.onAllNodes(hasScrollToKeyAction())[0].performScrollToKey("resume") }.isSuccess }
        see("Reprendre la lecture")
    }

    @Test fun resumesAConvertedTitleWhereItWasLeft() {
        open("Orbite Basse")
        click("Reprendre à 20:00")
        // No HEVC decoder here: the server converts from the start position it was given.
        shows("Conversion lourde pour le serveur : la lecture peut marquer des pauses.")
        val session = sessions().values.single()
        // The single open session's private startSeconds shows the server was asked to convert
        // from 1200 s, the seeded position.
        assertEquals(1200.0, session.javaClass.getDeclaredField("startSeconds").apply { isAccessible = true }.get(session))
        click("Audio et sous-titres")
        see("Vidéo convertie par le serveur (H.264, son AAC stéréo)")
    }

    @Test fun failedSessionOffersRetry() {
        open("Le Phare des Brumes")
        see("Lecture")
        // The server goes down after the page has loaded, so only the session request fails.
        down()
        click("Lecture")
        shows("Le serveur Evdevik ne répond pas. Vérifiez la connexion du téléviseur.")
        see("Retour")
        // The server is back before Réessayer, so the second attempt opens the player.
        up()
        click("Réessayer")
        muted()
        shows("❚❚  Pause")
    }

    @Test fun expiredSessionIsRenewed() {
        open("Le Phare des Brumes")
        click("Lecture")
        // The server forgets the session: the next stream request (a seek far ahead) gets 404, and a new one is made.
        shows("+30 s")
        val expired = sessions().keys.single()
        // Clearing runs while holding the stub state's monitor, so it cannot interleave with code
        // synchronized on that same object.
        synchronized(EvdevikStubServer.state) { sessions().clear() }
        repeat(4) { click("+30 s") }
        // Renewal means exactly one session with a new key; singleOrNull keeps the wait going
        // while there are none or several.
        until { sessions().keys.singleOrNull()?.let { it != expired } == true }
        muted()
        shows("❚❚  Pause")
    }
}
