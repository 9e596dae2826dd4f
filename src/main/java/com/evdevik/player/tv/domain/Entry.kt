/*
 * Holds one catalog item's display and playback fields as an immutable value, and derives series
 * detection from its type string.
 */
package com.evdevik.player.tv.domain

/**
 * Entry — the TV client's domain model of a catalog item.
 */
data class Entry(
    val id: Long,
    val type: String,
    val title: String,
    val automaticTitle: String,
    val originalTitle: String?,
    val year: Int?,
    val overview: String,
    val genres: List<String>,
    val posterPath: String?,
    val backdropPath: String?,
    val durationLabel: String?,
    val qualityLabel: String?,
    val localAvailable: Boolean,
    val playable: Boolean,
    val addedAtMillis: Long?,
    val expiryLabel: String?,
) {
    /**
     * Exact, case-sensitive match, so a type of "Series" or "series " gives false.
     */
    val isSeries: Boolean get() = type == "series"
}
