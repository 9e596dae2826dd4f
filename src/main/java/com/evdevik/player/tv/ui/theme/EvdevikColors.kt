package com.evdevik.player.tv.ui.theme

import androidx.compose.ui.graphics.Color

object EvdevikColors {
    /**
     * Values are ARGB; a leading FF means fully opaque.
     */
    val Background = Color(0xFF050608)
    val BackgroundNight = Color(0xFF070B16)
    val Surface = Color(0xFF0E121B)
    val Surface2 = Color(0xFF151A26)
    val Surface3 = Color(0xFF1C2232)

    val Text = Color(0xFFF4F5F8)
    val Text2 = Color(0xFFC7CCD8)
    val Muted = Color(0xFF9AA3B5)

    val Accent = Color(0xFF7B8CFF)
    val Accent2 = Color(0xFFA274FF)
    val Success = Color(0xFF3FD093)
    val Warning = Color(0xFFF3B64C)
    val Danger = Color(0xFFFF6170)

    val Focus = Color(0xFFFFFFFF)
    val OnFocus = Color(0xFF05060A)
    val OnAccent = Color(0xFF0B0E1A)

    /**
     * Alpha 0x1F is 31 of 255.
     */
    val Line = Color(0x1FFFFFFF)             // ~12% white
    val Bright = Color(0xFFE2E5EC)
    val NavText = Color(0xFFB4BBC9)
    val Attribution = Color(0xFF8A93A5)

    /**
     * Aliases that follow Surface3 and Accent2, so editing those changes these too.
     */
    val SurfaceHigh = Surface3
    val AccentStrong = Accent2
}
