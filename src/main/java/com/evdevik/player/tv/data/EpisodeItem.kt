/*
 * Holds one episode record decoded by kotlinx.serialization, where snake_case keys such as
 * raw_title map onto camelCase properties.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default and must be present; any other missing key falls back to null, an empty
 * Images or false, and id is decoded through FlexibleIdSerializer rather than the built-in Long
 * serializer.
 */
@Serializable
data class EpisodeItem(
    @Serializable(with = FlexibleIdSerializer::class)
    val id: Long,
    val title: String? = null,
    @SerialName("raw_title") val rawTitle: String? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    val overview: String? = null,
    @SerialName("duration_ticks") val durationTicks: Long? = null,
    val quality: Quality? = null,
    val images: Images = Images(),
    @SerialName("local_available") val localAvailable: Boolean = false,
    val retention: Retention? = null
)
