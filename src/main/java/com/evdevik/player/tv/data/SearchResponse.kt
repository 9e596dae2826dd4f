/*
 * Decodes search results; any missing key falls back to an empty or zero default.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val query: String = "",
    val total: Int = 0,
    val results: List<SearchResult> = emptyList()
)
