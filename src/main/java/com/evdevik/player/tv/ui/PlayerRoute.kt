package com.evdevik.player.tv.ui

import kotlinx.serialization.Serializable

/**
 * Tela de player.
 */
@Serializable
data class PlayerRoute(
    val mediaId: Long,
    val title: String,
    val startMs: Long,
)
