package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

/**
 * Absent lists decode as empty.
 */
@Serializable
data class PlaybackTracks(
    val audio: List<PlaybackAudioTrack> = emptyList(),
    val subtitles: List<PlaybackSubtitleTrack> = emptyList(),
)
