/*
 * Decodes a retention state and the remaining seconds, read from the key seconds_left; both may be
 * absent.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Retention(
    val state: String? = null,
    @SerialName("seconds_left") val secondsLeft: Double? = null
)
