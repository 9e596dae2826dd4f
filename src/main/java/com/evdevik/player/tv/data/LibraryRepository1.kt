package com.evdevik.player.tv.data

/**
 * The library list is reused for one minute, each search for two.
 */
internal const val LIBRARY_TTL_MS = 60_000L

internal const val SEARCH_TTL_MS = 120_000L
