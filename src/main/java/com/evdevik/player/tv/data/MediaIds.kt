/*
 * Carries media IDs under JSON key media_ids; a missing key yields an empty list.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaIds(
    @SerialName("media_ids") val mediaIds: List<Long> = emptyList(),
)
