/*
 * Serializable data holder; handoff defaults to empty, so only five fields are required.
 */
package com.evdevik.player.tv.ui

import kotlinx.serialization.Serializable

@Serializable
data class ReleasesRoute(
    val titles: String,
    val year: Int,
    val type: String,
    val mediaItemId: Long,
    val heading: String,
    val handoff: String = "",
)
