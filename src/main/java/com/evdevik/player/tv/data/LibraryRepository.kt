/*
 * Keeps in-memory caches of the library list and recent search responses in front of EvdevikApi.
 * load fetches items under a mutex, converts them with Catalog.entry and publishes them through
 * entries, which find reads. search keys results by source, type and normalized query, and keeps
 * up to 12. clear empties both caches.
 */
package com.evdevik.player.tv.data

import com.evdevik.player.tv.domain.Catalog
import com.evdevik.player.tv.domain.Entry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal const val LIBRARY_TTL_MS = 60_000L

internal const val SEARCH_TTL_MS = 120_000L

class LibraryRepository(
    private val api: EvdevikApi,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val mutex = Mutex()
    private val mutableEntries = MutableStateFlow<List<Entry>?>(null)
    val entries: StateFlow<List<Entry>?> = mutableEntries.asStateFlow()
    private var loadedAt = 0L
    private val searches = LinkedHashMap<String, Pair<Long, SearchResponse>>()

    suspend fun load(force: Boolean = false): List<Entry> = mutex.withLock {
        val cached = mutableEntries.value
        // The cached list is reused while it is under 60 s old; force or an empty cache always
        // refetches.
        if (!force && cached != null && clock() - loadedAt < LIBRARY_TTL_MS) return cached
        val now = clock()
        val loaded = api.library().items.map { Catalog.entry(it, now) }
        mutableEntries.value = loaded
        loadedAt = now
        loaded
    }

    fun find(id: Long): Entry? = mutableEntries.value?.firstOrNull { it.id == id }

    suspend fun search(query: String, source: String, type: String?): SearchResponse {
        val key = "$source|${type.orEmpty()}|${Catalog.normalize(query)}"
        synchronized(searches) {
            // A result stored at clock 1000 is returned until the clock reaches 121000.
            searches[key]?.takeIf { clock() - it.first < SEARCH_TTL_MS }?.second?.let { return it }
        }
        val found = api.search(query, source, type)
        synchronized(searches) {
            searches[key] = clock() to found
            // LinkedHashMap keeps insertion order, so the oldest key is evicted first; overwriting
            // an existing key does not move it.
            while (searches.size > 12) searches.remove(searches.keys.first())
        }
        return found
    }

    fun clear() {
        mutableEntries.value = null
        loadedAt = 0L
        synchronized(searches) { searches.clear() }
    }
}
