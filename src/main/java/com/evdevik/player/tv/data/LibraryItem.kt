/*
 * Describes one library entry decoded from JSON by kotlinx.serialization, with snake_case keys
 * mapped to properties through SerialName. Only id and item_type are required, and every other
 * field takes its default when the key is absent.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent images key yields a default-built Images rather than null, while retention and
 * metadata stay null.
 */
@Serializable
data class LibraryItem(
    @Serializable(with = FlexibleIdSerializer::class) val id: Long,
    @SerialName("item_type") val itemType: String,
    val title: String? = null,
    @SerialName("automatic_title") val automaticTitle: String? = null,
    val year: Int? = null,
    val overview: String? = null,
    val genres: String? = null,
    val images: Images = Images(),
    @SerialName("local_available") val localAvailable: Boolean = false,
    val retention: Retention? = null,
    @SerialName("duration_ticks") val durationTicks: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    @SerialName("direct_play") val directPlay: Boolean = false,
    val transcoding: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
    val metadata: MediaMetadata? = null,
)
