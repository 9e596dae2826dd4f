/*
 * Describes one playback progress record as a serializable value, with position and duration given
 * in fractional seconds.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys are snake_case, except sequence, which keeps its own name.
 */
@Serializable
data class ProgressEvent(
    @SerialName("media_id") val mediaId: Long,
    @SerialName("playback_session") val playbackSession: String,
    val sequence: Long,
    @SerialName("event_id") val eventId: String,
    @SerialName("position_seconds") val positionSeconds: Double,
    @SerialName("duration_seconds") val durationSeconds: Double,
)
