package com.evdevik.player.tv.ui

import kotlinx.serialization.Serializable

/** Tela de detalhe. */
@Serializable
data class DetailRoute(val id: Long)
