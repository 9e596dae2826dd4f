/*
 * Holds one auth session for kotlinx serialization; only id is required, and absent timestamps
 * decode to null.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthSessionInfo(
    val id: String,
    val createdAt: String? = null,
    val lastActiveAt: String? = null,
    val idleExpiresAt: String? = null,
    val absoluteExpiresAt: String? = null,
    val accessExpiresAt: String? = null,
)
