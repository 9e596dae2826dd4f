package com.evdevik.player.tv.player

import android.os.Looper
import com.evdevik.player.tv.StubServerRule
import com.evdevik.player.tv.EvdevikApplication
import com.evdevik.player.tv.data.ClientCapabilities
import com.evdevik.player.tv.data.PlaybackSessionRequest
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ZzPlayerScratch {
    @get:Rule val server = StubServerRule("admin")

    @Test fun plays() {
        val app = (RuntimeEnvironment.getApplication() as EvdevikApplication).container
        val session = runBlocking { app.api.createPlaybackSession(PlaybackSessionRequest(101, ClientCapabilities(true, false, false), 100.0)) }
        val player = createEvdevikPlayer(RuntimeEnvironment.getApplication(), app.mediaClient)
        player.setMediaItem(evdevikMediaItem(app.api.absolute(session.playback.streamUrl)!!, session, null), 0L)
        player.prepare(); player.playWhenReady = true
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(50)
            println("state=${player.playbackState} playing=${player.isPlaying} pos=${player.currentPosition} dur=${player.duration} err=${player.playerError}")
        }
        player.release()
    }
}
