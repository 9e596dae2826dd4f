/*
 * Serializable login request body whose transport field defaults to "bearer".
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

@Serializable
internal data class LoginRequest(
    val username: String,
    val password: String,
    val transport: String = "bearer",
)
