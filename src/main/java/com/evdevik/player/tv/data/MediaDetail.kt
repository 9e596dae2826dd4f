/*
 * Holds one media item's detail record as a kotlinx.serialization model, mapping the JSON's
 * snake_case keys onto Kotlin properties.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and item_type have no default, so decoding fails when either key is missing; any other
 * absent key becomes null, an empty list, false or a default Images(). The id is decoded with
 * FlexibleIdSerializer rather than the standard Long serializer.
 */
@Serializable
data class MediaDetail(
    @Serializable(with = FlexibleIdSerializer::class) val id: Long,
    @SerialName("item_type") val itemType: String,
    val title: String? = null,
    @SerialName("automatic_title") val automaticTitle: String? = null,
    val year: Int? = null,
    @SerialName("premiere_date") val premiereDate: String? = null,
    val overview: String? = null,
    val genres: List<String> = emptyList(),
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    @SerialName("episode_title") val episodeTitle: String? = null,
    @SerialName("series_id") val seriesId: Long? = null,
    val images: Images = Images(),
    @SerialName("local_available") val localAvailable: Boolean = false,
    val retention: Retention? = null,
    @SerialName("duration_ticks") val durationTicks: Long? = null,
    val quality: Quality? = null,
    val audio: List<MediaAudio> = emptyList(),
    val subtitles: List<MediaSubtitle> = emptyList(),
    val capabilities: Capabilities? = null,
    val seasons: List<SeasonItem> = emptyList(),
    val metadata: MediaMetadata? = null,
)
