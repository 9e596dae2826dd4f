package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A configured source alternative and whether it can be used right now. */
@Serializable
data class AlternativeSource(
    val id: String,
    val label: String,
    val configured: Boolean = true,
    val available: Boolean = false,
    val state: String = "ready",
    @SerialName("retry_at") val retryAt: String? = null,
)
