/*
 * Holds the Compose state for a release picker. On creation it fetches extra search sources and
 * starts a search on the C411 source. `search` tries each route title in turn on one source, with
 * retries, and keeps the first title that yields matching releases. `confirm` turns the `pending`
 * release into a download request for the server. The current `source` doubles as a guard, so a
 * search the user has moved away from never overwrites the state of a newer one.
 */
package com.evdevik.player.tv.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdevik.player.tv.AppContainer
import com.evdevik.player.tv.data.ApiException
import com.evdevik.player.tv.data.CreateDownloadRequest
import com.evdevik.player.tv.data.SearchResult
import com.evdevik.player.tv.domain.Releases
import com.evdevik.player.tv.domain.Retry
import com.evdevik.player.tv.ui.ReleasesRoute
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Searches releases of a work on the available sources and sends the chosen one to the server.
 */
class ReleasesViewModel(
    private val app: AppContainer,
    private val route: ReleasesRoute,
) : ViewModel() {
    /**
     * Splits the titles on newlines and drops blank entries, so "Dune\n \nDune Part One" gives two
     * titles tried in that order. With no titles, the search loop never runs and the results
     * become an empty ready list.
     */
    private val titles = route.titles.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
    /**
     * A year of zero or below becomes null, so release filtering runs without a year.
     */
    private val year = route.year.takeIf { it > 0 }

    var sources by mutableStateOf(listOf(Source("c411", "C411")))
        private set
    var source by mutableStateOf(sources.first())
        private set
    var results by mutableStateOf<Load<List<SearchResult>>>(Load.Loading)
        private set
    var excluded by mutableStateOf(0)
        private set
    var pending by mutableStateOf<SearchResult?>(null)
    var sending by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var sent by mutableStateOf<Set<String>>(emptySet())
        private set
    private var searchJob: Job? = null
    var waiting by mutableStateOf<String?>(null)
        private set
    var seasonTab by mutableStateOf<String?>(null)
    var opened by mutableStateOf(emptySet<String>())

    init {
        viewModelScope.launch {
            // If fetching the indexers fails, the error is swallowed and only C411 stays listed.
            // Otherwise, configured alternatives that are not disabled are appended after C411.
            runCatching { app.api.searchSources() }.getOrNull()?.let { indexers ->
                sources = listOf(Source("c411", "C411")) + indexers.alternatives
                    .filter { it.configured && it.state != "disabled" }
                    .map { Source(it.id, it.label) }
            }
        }
        // Runs at once, without waiting for the source list above.
        search(source)
    }

    fun search(target: Source) {
        source = target
        message = null
        searchJob?.cancel()
        // Releases handed over through the route skip the network, but only for C411 and only when
        // the list is non-empty. Any running job was already cancelled just above.
        val stagedValue = route.handoff.takeIf(String::isNotEmpty)
        val staged = stagedValue?.let(SearchHandoff::get)
        if (target.id == "c411" && !staged.isNullOrEmpty()) {
            excluded = 0
            results = Load.Ready(Releases.sortByQuality(staged))
            return
        }
        results = Load.Loading
        waiting = null
        searchJob = viewModelScope.launch {
            try {
                var visible = emptyList<SearchResult>()
                var hidden = 0
                // `hidden` is overwritten on each title. With titles A and B, if A gives 0 visible
                // and 3 hidden and B gives 2 visible and 1 hidden, then `excluded` ends at 1.
                for (title in titles) {
                    val response = Retry.withRetry(
                        onWait = { attempt, max, delayMillis ->
                            if (source == target) {
                                // The delay uses integer division, so 2500 ms shows as 2 s. The
                                // notice appears only while this source is still selected.
                                waiting = "${target.label} ne répond pas pour le moment. " +
                                    "Nouvelle tentative ($attempt/$max) dans ${delayMillis / 1_000} s…"
                            }
                        },
                    ) {
                        app.library.search(title, target.id, route.type)
                    }
                    // The user picked another source during the request, so this response is
                    // dropped without touching state.
                    if (source != target) return@launch
                    val split = Releases.releasesForWork(response.results, titles, year, route.type)
                    hidden = split.second
                    if (split.first.isNotEmpty()) {
                        visible = split.first
                        break
                    }
                }
                excluded = hidden
                waiting = null
                results = Load.Ready(Releases.sortByQuality(visible))
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the job is not reported to the screen as a failed
                // search.
                throw error
            } catch (error: Exception) {
                if (source == target) {
                    waiting = null
                    // The error code is passed only for an ApiException; any other exception
                    // passes null.
                    results = Load.Failed(Releases.searchFailure((error as? ApiException)?.code, target.label))
                }
            }
        }
    }

    fun confirm() {
        val release = pending ?: return
        // A release without a validated download URI is cleared with a message, and no request is
        // sent.
        val checked = Releases.validatedDownloadUri(release)
        if (checked == null) {
            pending = null
            message = "Cette release ne peut pas être téléchargée de façon sûre."
            return
        }
        sending = true
        viewModelScope.launch {
            try {
                val series = route.type == "series"
                val (season, episode) = Releases.seasonEpisodeOf(release)
                val job = app.api.createDownload(
                    CreateDownloadRequest(
                        downloadUri = checked,
                        mediaType = route.type,
                        provider = release.provider,
                        resultId = release.resultId,
                        title = Releases.displayTitle(release),
                        quality = release.quality,
                        mediaItemId = route.mediaItemId.takeIf { !series && it > 0 },
                        seasonNumber = season.takeIf { series },
                        episodeNumber = episode.takeIf { series },
                    ),
                )
                // Success requires the qbittorrent engine and a state other than error or paused.
                // Otherwise the job exists but a generic failure message is shown.
                if (job.engineName == "qbittorrent" && job.state != "error" && job.state != "paused") {
                    // Records the result id so the screen can mark this release as already sent.
                    sent = sent + release.resultId
                    message = "Release envoyée au serveur. Suivez sa progression dans Téléchargements."
                } else {
                    message = Releases.downloadFailure("download_engine_operation_failed")
                }
            } catch (error: ApiException) {
                message = Releases.downloadFailure(error.code)
            } catch (error: IOException) {
                message = "Le serveur n’a pas répondu. Vérifiez Téléchargements avant de réessayer."
            } finally {
                // Runs on success and on every failure path, so the dialog closes and sending
                // stops in each case.
                sending = false
                pending = null
            }
        }
    }
}
