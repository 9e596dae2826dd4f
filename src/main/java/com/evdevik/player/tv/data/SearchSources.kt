/*
 * Serializable holder of one C411State and an alternatives list; both fall back to empty defaults
 * when absent.
 */
package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchSources(
    val c411: C411State = C411State(),
    val alternatives: List<AlternativeSource> = emptyList(),
)
