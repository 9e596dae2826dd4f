/*
 * Serializable season entry: every field but id has a default, so decoding requires only id.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeasonItem(
    @Serializable(with = FlexibleIdSerializer::class) val id: Long,
    val title: String? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    val overview: String? = null,
    val images: Images = Images(),
    @SerialName("local_available") val localAvailable: Boolean = false,
)
