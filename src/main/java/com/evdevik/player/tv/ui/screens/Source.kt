package com.evdevik.player.tv.ui.screens

/** A search source of the versions page: C411 or a configured alternative. */
data class Source(val id: String, val label: String)
