/*
 * Builds the app's player under Robolectric and checks that a transcoded HLS session becomes a
 * media item whose MIME type marks it as an M3U8 stream.
 */
package com.evdevik.player.tv.player

import androidx.media3.common.MimeTypes
import com.evdevik.player.tv.data.PlaybackSessionResponse
import com.evdevik.player.tv.data.PlaybackStream
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EvdevikPlayerTest {
    /** A converted session streamed as HLS: the app's player has a source for it (setMediaItem throws without one). */
    @Test fun takesAnHlsSessionAsAnHlsStream() {
        val player = createEvdevikPlayer(RuntimeEnvironment.getApplication(), OkHttpClient())
        val session = PlaybackSessionResponse(102, "transcode", protocol = "hls",
            playback = PlaybackStream("https://localhost/api/playback/hls/abcdefghijklmnopqrstuv/index.m3u8"))
        player.setMediaItem(evdevikMediaItem(session.playback.streamUrl, session, null))
        // The type is read back from the item the player holds, so it is what evdevikMediaItem set
        // for this session.
        assertEquals(MimeTypes.APPLICATION_M3U8, player.currentMediaItem!!.localConfiguration!!.mimeType)
        // Releasing the player stops its playback threads before the test ends.
        player.release()
    }
}
