/*
 * Serializable body holding a refresh token, which has no default and so is required.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refreshToken: String
)
