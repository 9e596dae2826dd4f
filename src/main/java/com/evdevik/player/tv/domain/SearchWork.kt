/*
 * Holds a list of search results with a key, a title, and an optional year and type.
 */
package com.evdevik.player.tv.domain

import com.evdevik.player.tv.data.SearchResult

data class SearchWork(
    val key: String,
    val title: String,
    val year: Int?,
    val type: String?,
    val results: List<SearchResult>,
)
