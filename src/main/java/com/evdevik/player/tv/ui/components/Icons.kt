/*
 * Draws an icon's cached vector as a square image of the given size, recolored to one color.
 */
package com.evdevik.player.tv.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp

@Composable
fun EvdevikIconView(
    icon: EvdevikIcon,
    color: Color,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // The tint recolors the white paths, and a null description leaves the icon unannounced by
    // accessibility services.
    Image(
        imageVector = icon.vector,
        contentDescription = null,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(color),
    )
}
