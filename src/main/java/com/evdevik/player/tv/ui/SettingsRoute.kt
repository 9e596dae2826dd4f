/*
 * Field-less serializable singleton; every reference is the same single instance.
 */
package com.evdevik.player.tv.ui

import kotlinx.serialization.Serializable

@Serializable
object SettingsRoute
