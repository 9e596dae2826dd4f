/*
 * Holds one page of board items decoded from snake_case JSON, with paging fields and whether an
 * engine is available.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to an empty list, false, null or "member".
 */
@Serializable
data class DownloadBoard(
    val items: List<BoardItem> = emptyList(),
    @SerialName("has_more") val hasMore: Boolean = false,
    @SerialName("next_offset") val nextOffset: Int? = null,
    @SerialName("engine_available") val engineAvailable: Boolean = false,
    val role: String = "member",
)
