/*
 * Holds optional audio track metadata for serialization.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

/**
 * Null defaults let the input leave out any field.
 */
@Serializable
data class MediaAudio(
    val codec: String? = null,
    val language: String? = null,
    val channels: Int? = null,
    val title: String? = null,
)
