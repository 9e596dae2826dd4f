package com.evdevik.player.tv.ui.components

/**
 * primary defaults to false; run takes no arguments and returns nothing.
 */
data class DialogAction(
    val label: String,
    val primary: Boolean = false,
    val run: () -> Unit,
)
