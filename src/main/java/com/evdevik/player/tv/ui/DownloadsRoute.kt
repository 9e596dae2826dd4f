/*
 * Declares an argument-free serializable singleton; having no properties, its serialized form
 * carries no data.
 */
package com.evdevik.player.tv.ui

import kotlinx.serialization.Serializable

@Serializable
object DownloadsRoute
