/*
 * Holds the detail screen's state for one media id as Compose state, filled by coroutines in
 * viewModelScope. load requests the media, the history and the favorites list, starting the last
 * two in parallel. A history or favorites failure does not fail the screen; only an exception on
 * the media path sets a failed state. For series, load then picks a season, and selectSeason loads
 * that season's episodes separately. refreshHistory and toggleFavorite each update their own
 * fields and leave the rest untouched.
 */
package com.evdevik.player.tv.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdevik.player.tv.AppContainer
import com.evdevik.player.tv.data.ApiException
import com.evdevik.player.tv.data.EpisodeItem
import com.evdevik.player.tv.data.HistoryEntry
import com.evdevik.player.tv.data.SeasonItem
import com.evdevik.player.tv.domain.Catalog
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class DetailViewModel(private val app: AppContainer, private val id: Long) : ViewModel() {
    var data by mutableStateOf<Load<DetailData>>(Load.Loading)
        private set

    var history by mutableStateOf<Map<Long, HistoryEntry>>(emptyMap())
        private set

    var favorite by mutableStateOf(false)
        private set

    var season by mutableStateOf<SeasonItem?>(null)
        private set

    var episodes by mutableStateOf<Load<List<EpisodeItem>>>(Load.Loading)
        private set

    var message by mutableStateOf<String?>(null)
        private set

    init { load() }

    fun load() {
        viewModelScope.launch {
            // A failed history request yields an empty list, so the page still loads with no
            // history.
            val historyRequest = async { runCatching { app.api.history().items }.getOrDefault(emptyList()) }
            // getOrNull lets a failed favorites request leave favorite at its current value
            // instead of forcing it to false.
            val favoritesRequest = async { runCatching { app.api.favorites().mediaIds }.getOrNull() }
            try {
                val detail = app.api.media(id)
                val entry = Catalog.entry(detail, app.library.find(id))
                history = historyRequest.await().associateBy { it.mediaItemId }
                favoritesRequest.await()?.let { favorite = id in it }
                data = Load.Ready(DetailData(entry, detail))
                // Checking season == null keeps an already chosen season when load runs again, for
                // example on a retry.
                if (detail.itemType == "series" && season == null) {
                    (detail.seasons.firstOrNull { it.localAvailable } ?: detail.seasons.firstOrNull())
                        ?.let { selectSeason(it) }
                }
            } catch (error: ApiException) {
                // A 404 gets its own message, and any other ApiException status gets the generic
                // one.
                data = Load.Failed(if (error.status == 404) "Ce titre n’existe plus dans le catalogue." else "La fiche n’a pas pu être chargée.")
            } catch (e: Exception) {
                data = Load.Failed("La fiche n’a pas pu être chargée. Vérifiez la connexion puis réessayez.")
            }
        }
    }

    /**
     * Unlike load, a failed request here keeps the previous history rather than clearing it.
     */
    fun refreshHistory() {
        viewModelScope.launch {
            runCatching { app.api.history().items }.getOrNull()?.let { items ->
                history = items.associateBy { it.mediaItemId }
            }
        }
    }

    fun selectSeason(item: SeasonItem) {
        // Season and episodes are set before the request starts, so the UI shows the new season as
        // loading at once.
        season = item
        episodes = Load.Loading
        viewModelScope.launch {
            val loaded = try {
                Load.Ready(app.api.episodes(item.id).items)
            } catch (e: Exception) {
                Load.Failed("Les épisodes n’ont pas pu être chargés.")
            }
            // An earlier season's answer that lands after another season was chosen is dropped.
            if (season == item) episodes = loaded
        }
    }

    fun toggleFavorite() {
        val next = !favorite
        viewModelScope.launch {
            try {
                if (next) app.api.addFavorite(id) else app.api.removeFavorite(id)
                // favorite changes only after the server call succeeds, so a failure leaves it as
                // it was.
                favorite = next
                message = if (next) "Ajouté à Ma liste." else "Retiré de Ma liste."
            } catch (e: Exception) {
                message = "Ma liste n’a pas pu être modifiée."
            }
        }
    }
}
