/*
 * Holds the home screen state for the TV player as Compose state. It loads the catalogue and the
 * featured, favorite and history lists in parallel, then builds hero slides and rows through
 * HomeRows. load does the first fetch and handles failure. refresh rebuilds from the current Ready
 * content, keeping earlier values wherever a call fails. toggleFavorite sends the change to the
 * API, then updates favorites and rows locally. refresh and toggleFavorite do nothing until
 * content is Ready.
 */
package com.evdevik.player.tv.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdevik.player.tv.AppContainer
import com.evdevik.player.tv.data.HistoryEntry
import com.evdevik.player.tv.domain.Entry
import com.evdevik.player.tv.domain.HomeRows
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class HomeViewModel(private val app: AppContainer) : ViewModel() {
    var content: Load<HomeContent> by mutableStateOf(Load.Loading)
        private set
    var notice: String? by mutableStateOf(null)
        private set
    /**
     * Set before the launch and cleared in finally, so a second toggle tapped while one request is
     * pending is ignored.
     */
    private var favoriteBusy = false

    init { load(false) }

    fun load(force: Boolean) {
        viewModelScope.launch {
            try {
                // Only the library result is rethrown, through getOrThrow. The other three calls
                // fall back to empty lists, so a failed featured, favorites or history call still
                // yields Ready content.
                val library = async { runCatching { app.library.load(force) } }
                val featured = async { runCatching { app.api.featured().mediaIds }.getOrDefault(emptyList()) }
                val favorites = async { runCatching { app.api.favorites().mediaIds }.getOrDefault(emptyList()) }
                val history = async { runCatching { app.api.history().items }.getOrDefault(emptyList()) }
                content = Load.Ready(
                    compose(library.await().getOrThrow(), featured.await(), favorites.await(), history.await())
                )
            } catch (_: Exception) {
                // A failed forced reload keeps the content already shown instead of replacing it
                // with the error message.
                if (content !is Load.Ready) {
                    content = Load.Failed("Le catalogue n’a pas pu être chargé. Vérifiez la connexion puis réessayez.")
                }
            }
        }
    }

    private fun compose(
        entries: List<Entry>,
        featured: List<Long>,
        favorites: List<Long>,
        history: List<HistoryEntry>,
    ) = HomeContent(
        slides = HomeRows.heroEntries(entries, featured),
        rows = HomeRows.build(entries, favorites, history),
        favorites = favorites,
        history = history,
    )

    fun refresh() {
        val current = (content as? Load.Ready)?.value ?: return
        viewModelScope.launch {
            // Falls back to the cached catalogue when the reload fails.
            val library = runCatching { app.library.load(true) }.getOrNull() ?: app.library.entries.value ?: return@launch
            val featured = runCatching { app.api.featured().mediaIds }.getOrNull()
            val favorites = runCatching { app.api.favorites().mediaIds }.getOrDefault(current.favorites)
            val history = runCatching { app.api.history().items }.getOrDefault(current.history)
            // When featured fails, the previous slides are re-matched by id against the new
            // library, dropping any that vanished. For example, slides 3 and 7 with a library
            // lacking 7 leave only slide 3.
            val slides = featured?.let { HomeRows.heroEntries(library, it) }
                ?: current.slides.mapNotNull { slide -> library.find { it.id == slide.id } }
            content = Load.Ready(
                HomeContent(slides, HomeRows.build(library, favorites, history), favorites, history),
            )
        }
    }

    fun toggleFavorite(entry: Entry) {
        val current = (content as? Load.Ready)?.value ?: return
        if (favoriteBusy) return
        favoriteBusy = true
        // The direction comes from the snapshot taken at tap time: an id already in favorites is
        // removed.
        val add = entry.id !in current.favorites
        viewModelScope.launch {
            try {
                if (add) app.api.addFavorite(entry.id) else app.api.removeFavorite(entry.id)
                // The local list changes only after the API call succeeds. Rows are rebuilt from
                // the cached library, or the old rows are kept if there is no cache.
                val favorites = if (add) current.favorites + entry.id else current.favorites - entry.id
                val library = app.library.entries.value
                content = Load.Ready(
                    current.copy(
                        favorites = favorites,
                        rows = library?.let { HomeRows.build(it, favorites, current.history) } ?: current.rows,
                    ),
                )
                notice = null
            } catch (_: Exception) {
                // On failure, content stays as it was.
                notice = "Ma liste n’a pas pu être modifiée."
            } finally {
                favoriteBusy = false
            }
        }
    }
}
