/*
 * Serializable subtitle track description; every field has a default, so absent keys decode as
 * null or false.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaSubtitle(
    val language: String? = null,
    val codec: String? = null,
    val title: String? = null,
    val default: Boolean = false,
    val forced: Boolean = false,
)
