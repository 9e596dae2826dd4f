package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

/** Corps d’erreur du serveur : {"error": "<code court>"}. */
@Serializable
data class ApiError(
    val error: String,
)
