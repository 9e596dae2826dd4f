package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

/**
 * Only index lacks a default. url is the server path of the WebVTT conversion, given only for text
 * tracks (text = false marks an image track: PGS, DVD).
 */
@Serializable
data class PlaybackSubtitleTrack(
    val index: Int,
    val codec: String? = null,
    val language: String? = null,
    val title: String? = null,
    val forced: Boolean = false,
    val default: Boolean = false,
    val text: Boolean = false,
    val url: String? = null,
)
