/*
 * Declares a field-less serializable singleton that carries no arguments at all.
 */
package com.evdevik.player.tv.ui

import kotlinx.serialization.Serializable

@Serializable
object SearchRoute
