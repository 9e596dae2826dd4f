package com.evdevik.player.tv.ui.screens

import com.evdevik.player.tv.data.SearchResult

/**
 * Boîte de passage en mémoire des résultats de recherche, indexés par clé.
 *
 * Bornée : vidée dès qu'elle contient plus de [MAX] entrées.
 */
object SearchHandoff {
    private const val MAX = 20
    private val results = mutableMapOf<String, List<SearchResult>>()

    fun put(key: String, value: List<SearchResult>) = synchronized(results) {
        // Checked before inserting, so the map peaks at 21 entries, and the next put clears
        // everything, even for an existing key.
        if (results.size > MAX) results.clear()
        results[key] = value
    }

    fun get(key: String): List<SearchResult>? = synchronized(results) { results[key] }
}
