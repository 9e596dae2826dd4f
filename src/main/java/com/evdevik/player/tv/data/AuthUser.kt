/*
 * Immutable user record holding id, username and role, encodable by kotlinx.serialization.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

/**
 * The plugin-generated serializer requires all three fields when decoding.
 */
@Serializable
data class AuthUser(val id: Long, val username: String, val role: String)
