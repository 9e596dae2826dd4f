package com.evdevik.player.tv.ui

import kotlinx.serialization.Serializable

/**
 * Destinos de navegação.
 */
@Serializable
object HomeRoute
