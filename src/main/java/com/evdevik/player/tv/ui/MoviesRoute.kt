/*
 * Declares an argument-free serializable singleton; as an object, every use refers to one shared
 * instance.
 */
package com.evdevik.player.tv.ui

import kotlinx.serialization.Serializable

@Serializable
object MoviesRoute
