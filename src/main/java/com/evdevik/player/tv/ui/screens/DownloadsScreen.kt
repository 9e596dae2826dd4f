/*
 * Renders the downloads board as a lazy list of job cards. DownloadsScreen builds a
 * DownloadsViewModel from the app container, runs its collectDownloads while the screen is
 * started, and switches on the view model's board state. Ready data becomes one row per job, with
 * the raw status string mapped through statusLabel and the remaining seconds through etaLabel.
 * Selecting a row opens the detail route of its media item, when the job has one.
 */
package com.evdevik.player.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import androidx.tv.material3.Text
import com.evdevik.player.tv.ui.container
import com.evdevik.player.tv.ui.DetailRoute
import com.evdevik.player.tv.data.BoardItem
import com.evdevik.player.tv.ui.components.Badge
import com.evdevik.player.tv.ui.components.ListCard
import com.evdevik.player.tv.ui.components.Message
import com.evdevik.player.tv.ui.components.MessageTone
import com.evdevik.player.tv.ui.components.ProgressBar
import com.evdevik.player.tv.ui.components.Tone
import com.evdevik.player.tv.ui.components.screenPadding
import com.evdevik.player.tv.ui.components.vidaaText
import com.evdevik.player.tv.ui.theme.EvdevikColors
import com.evdevik.player.tv.ui.theme.rem

/** Downloads list: one card per job of the board, with its status and, while
 *  not finished, its progress. The view model's work runs only while this
 *  screen is at least STARTED. */
@Composable
fun DownloadsScreen(navController: NavHostController) {
    val appContainer = container()
    // The factory only runs when no instance exists yet; later recompositions receive the same
    // view model, so it keeps the container captured on the first run.
    val vm: DownloadsViewModel = viewModel(factory = viewModelFactory { initializer { DownloadsViewModel(appContainer) } })
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(lifecycle) {
        // repeatOnLifecycle cancels the block when the lifecycle drops below STARTED and launches
        // it again on return, so collection restarts each time the screen becomes visible; keying
        // the effect on lifecycle restarts it for a new owner.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { vm.collectDownloads() }
    }
    when (val board = vm.board) {
        Load.Loading -> Message("Chargement des téléchargements…")
        is Load.Failed -> Message(board.message, tone = MessageTone.Danger)
        is Load.Ready -> {
            val data = board.value
            if (data.items.isEmpty()) {
                Message("Aucun téléchargement. Choisissez une version depuis la fiche d’un film ou d’une série.")
                // Returning here keeps the empty message in place of the list, so the engine
                // notice is not shown when there are no jobs.
                return
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = rem(1), bottom = rem(6)),
            ) {
                if (!data.engineAvailable) {
                    // A fixed key lets the notice appear or disappear without disturbing the keyed
                    // job rows below it.
                    item(key = "engine") { EngineUnavailableNotice() }
                }
                // Rows are keyed by jobId so a card keeps its identity when jobs reorder; ids must
                // be unique within the list, since the lazy list rejects duplicate keys.
                items(data.items, key = { it.jobId }) { item ->
                    DownloadRow(
                        item = item,
                        onOpen = { mediaItemId -> navController.navigate(DetailRoute(mediaItemId)) },
                    )
                }
            }
        }
    }
}

/** Shown above the jobs while the server's download engine is not available. */
@Composable
private fun EngineUnavailableNotice() {
    Message("Le moteur de téléchargement du serveur est indisponible : les téléchargements ne progressent pas pour le moment.", tone = MessageTone.Warning)
}

/**
 * Server status strings map to French labels; any status not listed is shown verbatim.
 */
private fun statusLabel(status: String): String = when (status) {
    "downloading" -> "En cours"
    "queued" -> "En attente"
    "paused" -> "En pause"
    "completed" -> "Terminé"
    "stalled" -> "Bloqué (pas de source)"
    "error" -> "Erreur"
    "removed" -> "Retiré"
    else -> status
}

private fun etaLabel(seconds: Long?): String? {
    // Missing, zero or negative values and anything above 100 days (8,640,000 s) hide the ETA
    // entirely instead of printing an absurd figure.
    if (seconds == null || seconds <= 0 || seconds > 100 * 24 * 3600) return null
    val minutes = seconds / 60
    return when {
        minutes < 1 -> "moins d’une minute"
        minutes < 60 -> "$minutes min"
        else -> "${minutes / 60} h ${(minutes % 60).toString().padStart(2, '0')}"
    }
}

@Composable
private fun DownloadRow(
    item: BoardItem,
    onOpen: (Long) -> Unit,
) {
    ListCard(
        { item.mediaItemId?.let { onOpen(it) } },
        Modifier.padding(start = screenPadding, end = screenPadding, bottom = rem(1.25f)),
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    listOfNotNull(item.title, item.year?.toString()).joinToString(" · "),
                    style = vidaaText(2.0f, 2.75f, FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(end = rem(1.25f)).weight(1f, fill = false),
                )
                Badge(
                    statusLabel(item.status),
                    tone = when (item.status) {
                        "error" -> Tone.Danger
                        "stalled" -> Tone.Danger
                        "completed" -> Tone.Success
                        else -> Tone.Accent
                    },
                )
            }
            val progress = item.progress
            // Completed jobs hide the bar even when the server still sends a progress value.
            if (progress != null && item.status != "completed") {
                Row(modifier = Modifier.padding(top = rem(0.75f)), verticalAlignment = Alignment.CenterVertically) {
                    ProgressBar(progress.toFloat(), modifier = Modifier.padding(end = rem(1.5f)).width(rem(52)))
                    // Progress is treated as a fraction from 0 to 1; toInt truncates, so 0.999
                    // shows 99 %.
                    val percent = (progress * 100).toInt()
                    val eta = etaLabel(item.etaSeconds)
                    Text(
                        "$percent %${eta?.let { " · reste $it" }.orEmpty()}",
                        style = vidaaText(2.0f, 2.75f, color = EvdevikColors.muted),
                    )
                }
            }
        }
    }
}
