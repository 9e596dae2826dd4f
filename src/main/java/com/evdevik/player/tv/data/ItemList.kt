package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

/** The {"items": [...]} wrapper of the list endpoints; an absent key decodes as empty. */
@Serializable
data class ItemList<T>(
    val items: List<T> = emptyList(),
)
