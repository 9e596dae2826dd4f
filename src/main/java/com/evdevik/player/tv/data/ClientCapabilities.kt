/*
 * Codec-support flags with no defaults, so decoding needs all three JSON keys, including
 * hevc_main10.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientCapabilities(
    val h264: Boolean,
    val hevc: Boolean,
    @SerialName("hevc_main10") val hevcMain10: Boolean,
)
