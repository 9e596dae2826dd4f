/*
 * Serializable playback-mode flags; snake_case JSON keys map to properties, and an absent key
 * decodes as false.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Capabilities(
    @SerialName("direct_play") val directPlay: Boolean = false,
    @SerialName("direct_stream") val directStream: Boolean = false,
    val transcoding: Boolean = false,
)
