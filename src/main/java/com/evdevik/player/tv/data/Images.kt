package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

/**
 * Server paths of the artwork, resolved on the origin by EvdevikApi.absolute; absent keys decode
 * as null.
 */
@Serializable
data class Images(
    val poster: String? = null,
    val backdrop: String? = null,
)
