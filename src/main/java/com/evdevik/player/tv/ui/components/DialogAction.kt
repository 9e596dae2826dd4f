package com.evdevik.player.tv.ui.components

/**
 * primary and destructive default to false; run takes no arguments and returns nothing.
 */
data class DialogAction(
    val label: String,
    val primary: Boolean = false,
    val destructive: Boolean = false,
    val run: () -> Unit,
)
