package com.evdevik.player.tv.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed color palette for a dark theme: layered backgrounds and surfaces, text shades, accent and
 * status colors, focus colors and a translucent divider.
 */
object EvdevikColors {
    /**
     * Values are 0xAARRGGBB, and every color here except line is fully opaque.
     */
    val background = Color(0xFF050608)
    val backgroundNight = Color(0xFF070B16)
    val surface = Color(0xFF0E121B)
    val surface2 = Color(0xFF151A26)
    val surface3 = Color(0xFF1C2232)

    val text = Color(0xFFF4F5F8)
    val text2 = Color(0xFFC7CCD8)
    val muted = Color(0xFF9AA3B5)

    val accent = Color(0xFF7B8CFF)
    val accent2 = Color(0xFFA274FF)
    val success = Color(0xFF3FD093)
    val warning = Color(0xFFF3B64C)
    val danger = Color(0xFFFF6170)

    /**
     * Focus is pure white, so onFocus is near-black for content drawn on it.
     */
    val focus = Color(0xFFFFFFFF)
    val onFocus = Color(0xFF05060A)
    val onAccent = Color(0xFF0B0E1A)

    val line = Color(0x1FFFFFFF)             // ~12% white
    val bright = Color(0xFFE2E5EC)
    val navText = Color(0xFFB4BBC9)
    val attribution = Color(0xFF8A93A5)

    /**
     * Aliases that follow surface3 and accent2, so editing those changes these too.
     */
    val surfaceHigh = surface3
    val accentStrong = accent2
}
