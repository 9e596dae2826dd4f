/*
 * Serializable request body for starting playback of one media item, with snake_case JSON keys set
 * by SerialName.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only mediaId and clientCapabilities are required; the start position and audio choices default
 * to null when omitted.
 */
@Serializable
data class PlaybackSessionRequest(
    @SerialName("media_id") val mediaId: Long,
    @SerialName("client_capabilities") val clientCapabilities: ClientCapabilities,
    @SerialName("start_seconds") val startSeconds: Double? = null,
    @SerialName("audio_stream_index") val audioStreamIndex: Int? = null,
    @SerialName("preferred_audio_language") val preferredAudioLanguage: String? = null,
)
