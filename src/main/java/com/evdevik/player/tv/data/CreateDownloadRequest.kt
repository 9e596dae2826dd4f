package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A release sent to the server's download engine; null fields are left out of the JSON. */
@Serializable
data class CreateDownloadRequest(
    @SerialName("download_uri") val downloadUri: String,
    @SerialName("media_type") val mediaType: String,
    val provider: String,
    @SerialName("result_id") val resultId: String,
    val title: String? = null,
    val quality: String? = null,
    @SerialName("media_item_id") val mediaItemId: Long? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
)
