/*
 * Models the JSON reply describing a playback session for one media item, with snake_case keys
 * mapped to Kotlin properties.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only mediaId, playbackMode and playback lack defaults, so decoding fails if any is missing;
 * absent optional keys fall back, e.g. startSeconds to 0.0 and realtime to true.
 */
@Serializable
data class PlaybackSessionResponse(
    @SerialName("media_id") val mediaId: Long,
    @SerialName("playback_mode") val playbackMode: String,
    val delivery: String? = null,
    val protocol: String? = null,
    val container: String? = null,
    @SerialName("duration_seconds") val durationSeconds: Double? = null,
    @SerialName("start_seconds") val startSeconds: Double = 0.0,
    @SerialName("requested_start_seconds") val requestedStartSeconds: Double? = null,
    val timeline: String? = null,
    val realtime: Boolean = true,
    val tracks: PlaybackTracks = PlaybackTracks(),
    val playback: PlaybackStream,
)
