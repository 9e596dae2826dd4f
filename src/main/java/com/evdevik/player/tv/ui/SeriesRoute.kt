/*
 * Serializable object without properties, so encoding it carries no data.
 */
package com.evdevik.player.tv.ui

import kotlinx.serialization.Serializable

@Serializable
object SeriesRoute
