/*
 * Serializable token reply holding user, session, both tokens and expiry as text.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(
    val user: AuthUser,
    val session: AuthSessionInfo,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: String,
)
