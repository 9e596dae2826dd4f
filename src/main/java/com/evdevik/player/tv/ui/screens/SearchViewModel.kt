/*
 * Holds the search screen state: a library filter that runs after a pause in typing, and a remote
 * "c411" search that starts only in submit. Typing updates query and restarts a 250 ms delayed
 * filter, while submit runs the filter at once, cancels any earlier remote job and bumps a
 * generation counter. That counter lets late results, retry notices or failures from older jobs be
 * dropped. Successful remote results are grouped and remembered with their trimmed query, so
 * submitting the same query again shows them while the new request runs.
 */
package com.evdevik.player.tv.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdevik.player.tv.AppContainer
import com.evdevik.player.tv.data.ApiException
import com.evdevik.player.tv.domain.Catalog
import com.evdevik.player.tv.domain.Entry
import com.evdevik.player.tv.domain.Releases
import com.evdevik.player.tv.domain.Retry
import com.evdevik.player.tv.domain.SearchWork
import com.evdevik.player.tv.ui.components.MessageTone
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Search screen state with two separate result sets: a local library filter, debounced while
 * typing, and a C411 search that runs only on an explicit submit.
 */
class SearchViewModel(private val app: AppContainer) : ViewModel() {
    /**
     * filterLocal compares its argument against this value to discard results for text the user
     * has already changed.
     */
    var query by mutableStateOf("")
        private set

    var local by mutableStateOf<List<Entry>>(emptyList())
        private set

    var remote by mutableStateOf<Pair<String, MessageTone>?>(
        "Appuyez sur OK pour saisir un titre, puis validez pour chercher les versions sur C411." to MessageTone.Muted
    )
        private set

    var works by mutableStateOf<List<SearchWork>>(emptyList())
        private set

    var failed by mutableStateOf(false)
        private set

    private var remoteJob: Job? = null
    private var localJob: Job? = null
    /**
     * Incremented by every submit; each remote job keeps its own copy as mine and writes state
     * only while the two still match.
     */
    private var generation = 0
    /**
     * Last successful grouped result, paired with the trimmed query it was fetched for.
     */
    private var shown: Pair<String, List<SearchWork>>? = null

    fun onQueryChange(value: String) {
        query = value
        // Cancelling the pending job restarts the 250 ms wait, so the filter runs only once typing
        // pauses.
        localJob?.cancel()
        localJob = viewModelScope.launch {
            delay(250)
            filterLocal(value)
        }
    }

    private suspend fun filterLocal(value: String) {
        // A failed library load is treated as an empty library, not reported as an error.
        val library = runCatching { app.library.load() }.getOrDefault(emptyList())
        // Only apply the result if the query has not changed meanwhile.
        if (value == query) {
            local = if (value.isBlank()) {
                emptyList()
            } else library.filter { Catalog.matches(it, value) }
        }
    }

    fun submit() {
        val normalized = query.trim()
        // Submitting also refreshes the local filter.
        viewModelScope.launch { filterLocal(query) }
        remoteJob?.cancel()
        generation++
        val mine = generation
        failed = false
        // Example: "  a " trims to "a", length 1, so no request is sent and the two-character hint
        // is shown; an empty query shows the entry hint instead.
        if (normalized.length < 2) {
            works = emptyList()
            remote = (if (normalized.isEmpty()) {
                "Appuyez sur OK pour saisir un titre, puis validez pour chercher les versions sur C411."
            } else {
                "Saisissez au moins deux caractères."
            }) to MessageTone.Muted
            return
        }
        // Previous C411 results are shown only if they belong to this exact query.
        val previous = shown?.takeIf { it.first == normalized }?.second
        works = previous.orEmpty()
        remote = "Recherche des versions sur C411…" to MessageTone.Muted
        remoteJob = viewModelScope.launch {
            try {
                val page = Retry.withRetry({ attempt, max, wait ->
                    if (mine == generation) {
                        remote = "C411 ne répond pas pour le moment. Nouvelle tentative (" +
                            "$attempt/$max) dans ${wait / 1000} s…" to MessageTone.Warning
                    }
                }) { app.library.search(normalized, "c411", null) }
                // A newer submit may have started while this request was running, and its state
                // must not be overwritten.
                if (mine != generation) return@launch
                val grouped = Releases.groupSearchResults(page.results)
                shown = normalized to grouped
                works = grouped
                remote = if (grouped.isEmpty()) {
                    "Aucune version trouvée sur C411 pour « $normalized »." to MessageTone.Muted
                } else {
                    // A null message leaves only the result list on screen.
                    null
                }
            } catch (err: CancellationException) {
                throw err
            } catch (err: Exception) {
                if (mine != generation) return@launch
                failed = true
                // On failure, keep only results already shown for this exact query.
                works = previous.orEmpty()
                // Only an ApiException supplies a code; any other error passes null to
                // searchFailure.
                val cause = (err as? ApiException)?.code
                remote = Releases.searchFailure(cause, "C411") to MessageTone.Danger
            }
        }
    }
}
