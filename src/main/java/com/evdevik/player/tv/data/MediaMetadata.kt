/*
 * Media metadata whose fields all have defaults, so any key may be absent in JSON.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case JSON keys onto these properties.
 */
@Serializable
data class MediaMetadata(
    val title: String? = null,
    @SerialName("original_title") val originalTitle: String? = null,
    @SerialName("runtime_minutes") val runtimeMinutes: Int? = null,
    val attribution: List<String> = emptyList(),
)
