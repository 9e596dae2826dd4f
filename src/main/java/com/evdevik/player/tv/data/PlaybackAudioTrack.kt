/*
 * Serializable audio track record; only index is required, and absent fields decode as null or
 * false.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackAudioTrack(
    val index: Int,
    val codec: String? = null,
    val language: String? = null,
    val title: String? = null,
    val channels: Int? = null,
    val default: Boolean = false,
)
