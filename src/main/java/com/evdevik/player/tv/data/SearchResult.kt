/*
 * Holds one search hit as a plain serializable value, describing a release from a named provider
 * with its episode, quality, peer and link details. kotlinx.serialization maps the snake_case JSON
 * keys to these properties through SerialName.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only provider and resultId have no default, so a payload missing either one fails to decode. Any
 * other key may be absent, which leaves null, an empty badge list, or false for the two library
 * and download flags.
 */
@Serializable
data class SearchResult(
    val provider: String,
    @SerialName("result_id") val resultId: String,
    val title: String? = null,
    val year: Int? = null,
    val type: String? = null,
    val size: Double? = null,
    val quality: String? = null,
    @SerialName("work_title") val workTitle: String? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    @SerialName("release_scope") val releaseScope: String? = null,
    @SerialName("season_status") val seasonStatus: String? = null,
    @SerialName("season_complete") val seasonComplete: Boolean? = null,
    @SerialName("episode_kind") val episodeKind: String? = null,
    @SerialName("video_codec") val videoCodec: String? = null,
    val audio: String? = null,
    val hdr: String? = null,
    val infohash: String? = null,
    val resolution: String? = null,
    @SerialName("language_badges") val languageBadges: List<String> = emptyList(),
    @SerialName("quality_label") val qualityLabel: String? = null,
    @SerialName("source_label") val sourceLabel: String? = null,
    val seeders: Int? = null,
    val leechers: Int? = null,
    val date: String? = null,
    @SerialName("magnet_uri") val magnetUri: String? = null,
    @SerialName("torrent_uri") val torrentUri: String? = null,
    @SerialName("already_in_library") val alreadyInLibrary: Boolean = false,
    @SerialName("server_download") val serverDownload: Boolean = false,
)
