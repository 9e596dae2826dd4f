/*
 * Describes media quality, where every field is optional and defaults to null when absent from
 * input.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Quality(
    val width: Int? = null,
    val height: Int? = null,
    val codec: String? = null,
    val bitrate: Long? = null,
)
