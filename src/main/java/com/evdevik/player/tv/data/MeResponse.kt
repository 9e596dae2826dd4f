/*
 * Bundles a required AuthUser and its AuthSessionInfo into one serializable value.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(val user: AuthUser, val session: AuthSessionInfo)
