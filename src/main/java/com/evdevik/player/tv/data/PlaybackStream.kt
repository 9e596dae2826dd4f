/*
 * Holds a playable stream decoded from JSON by kotlinx.serialization, mapping snake_case keys onto
 * these properties.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only stream_url is required; any missing optional key decodes as null.
 */
@Serializable
data class PlaybackStream(
    @SerialName("stream_url")
    val streamUrl: String,
    @SerialName("expires_in_seconds")
    val expiresInSeconds: Long? = null,
    @SerialName("audio_stream_index")
    val audioStreamIndex: Int? = null,
    @SerialName("subtitle_stream_index")
    val subtitleStreamIndex: Int? = null,
)
