package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A saved playback position. Only media_item_id is required; absent positions read 0 and absent
 * timestamps null.
 */
@Serializable
data class HistoryEntry(
    @SerialName("media_item_id") val mediaItemId: Long,
    @SerialName("series_id") val seriesId: Long? = null,
    @SerialName("item_type") val itemType: String? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    @SerialName("position_seconds") val positionSeconds: Double = 0.0,
    @SerialName("duration_seconds") val durationSeconds: Double = 0.0,
    @SerialName("completed_at") val completedAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
