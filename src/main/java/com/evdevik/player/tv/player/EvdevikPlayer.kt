package com.evdevik.player.tv.player

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.evdevik.player.tv.data.PlaybackSessionResponse
import okhttp3.OkHttpClient

/**
 * ExoPlayer whose HTTP requests go through the app's authenticated media client. Local files (the
 * downloaded subtitles) are read by the default data source.
 */
fun createEvdevikPlayer(context: Context, mediaClient: OkHttpClient): ExoPlayer =
    ExoPlayer.Builder(context)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(DefaultDataSource.Factory(context, OkHttpDataSource.Factory(mediaClient))),
        )
        .build()

/** The session's stream, HLS or progressive, with the chosen WebVTT subtitle side-loaded. */
fun evdevikMediaItem(
    url: String,
    session: PlaybackSessionResponse,
    subtitle: MediaItem.SubtitleConfiguration?,
): MediaItem =
    MediaItem.Builder()
        .setUri(url)
        .setMimeType(
            when {
                session.protocol == "hls" -> MimeTypes.APPLICATION_M3U8
                session.container == "mp4" -> MimeTypes.VIDEO_MP4
                session.container == "webm" -> MimeTypes.VIDEO_WEBM
                session.container == "matroska" || session.container == "mkv" -> MimeTypes.VIDEO_MATROSKA
                else -> null
            },
        )
        .setSubtitleConfigurations(listOfNotNull(subtitle))
        .build()

/** Id of a side-loaded subtitle; the player prefixes the ids of merged tracks, hence endsWith. */
fun subtitleTrackId(index: Int): String = "evdevik-subtitle-$index"
