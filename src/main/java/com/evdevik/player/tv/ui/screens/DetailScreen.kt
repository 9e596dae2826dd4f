package com.evdevik.player.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavHostController
import androidx.tv.material3.Text
import com.evdevik.player.tv.data.EpisodeItem
import com.evdevik.player.tv.domain.Catalog
import com.evdevik.player.tv.domain.HomeRows
import com.evdevik.player.tv.ui.PlayerRoute
import com.evdevik.player.tv.ui.ReleasesRoute
import com.evdevik.player.tv.ui.components.Backdrop
import com.evdevik.player.tv.ui.components.Badge
import com.evdevik.player.tv.ui.components.ButtonKind
import com.evdevik.player.tv.ui.components.CenteredMessage
import com.evdevik.player.tv.ui.components.ChipRow
import com.evdevik.player.tv.ui.components.EvdevikButton
import com.evdevik.player.tv.ui.components.EvdevikIcon
import com.evdevik.player.tv.ui.components.ListCard
import com.evdevik.player.tv.ui.components.Message
import com.evdevik.player.tv.ui.components.MessageTone
import com.evdevik.player.tv.ui.components.RowTitle
import com.evdevik.player.tv.ui.components.Tone
import com.evdevik.player.tv.ui.components.screenPadding
import com.evdevik.player.tv.ui.components.vidaaText
import com.evdevik.player.tv.ui.container
import com.evdevik.player.tv.ui.evdevikViewModel
import com.evdevik.player.tv.ui.theme.EvdevikColors
import com.evdevik.player.tv.ui.theme.rem

/**
 * Fiche d'un titre : fond, détails et badges, lecture ou reprise, Ma liste, versions ; pour une
 * série, ses saisons et les épisodes de la saison choisie.
 */
@Composable
fun DetailScreen(id: Long, navController: NavHostController) {
    val viewModel = evdevikViewModel { DetailViewModel(it, id) }
    // Refreshes the resume positions on every return to the page (after playback), not on the
    // first resume.
    var resumed by rememberSaveable { mutableStateOf(false) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (resumed) viewModel.refreshHistory()
        resumed = true
    }

    when (val state = viewModel.data) {
        Load.Loading -> CenteredMessage("Chargement de la fiche…")
        is Load.Failed -> CenteredMessage(state.message, action = "Réessayer", focusAction = true, onAction = viewModel::load)
        is Load.Ready -> DetailContent(state.value, viewModel, navController)
    }
}

@Composable
private fun DetailContent(data: DetailData, viewModel: DetailViewModel, navController: NavHostController) {
    val api = container().api
    val entry = data.entry
    // Starts playback of one media id (the film, or one episode) from startMs.
    val play = { mediaId: Long, title: String, startMs: Long ->
        navController.navigate(PlayerRoute(mediaId, title, startMs))
    }
    val firstAction = remember { FocusRequester() }

    Box(Modifier.fillMaxSize()) {
        Backdrop(
            api.absolute(entry.backdropPath),
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.72f)
                .align(Alignment.TopEnd),
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = rem(6), bottom = rem(6)),
        ) {
            item(key = "header") {
                Column(
                    Modifier.padding(horizontal = screenPadding).widthIn(max = rem(90)),
                    verticalArrangement = Arrangement.spacedBy(rem(1)),
                ) {
                    Text(
                        entry.title,
                        style = vidaaText(5f, 6f, FontWeight.Bold),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Null parts are dropped, so no separator is left dangling.
                    Text(
                        listOfNotNull(
                            entry.year?.toString(),
                            if (entry.isSeries) "Série" else "Film",
                            entry.durationLabel,
                            entry.genres.joinToString(", ").takeIf { it.isNotEmpty() },
                        ).joinToString("  ·  "),
                        style = vidaaText(2f, 2.75f, color = EvdevikColors.muted),
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(rem(1))) {
                        entry.qualityLabel?.let { Badge(it, tone = Tone.Accent) }
                        if (entry.localAvailable) Badge("Disponible", tone = Tone.Success)
                        else Badge("À télécharger", tone = Tone.Warning)
                        entry.expiryLabel?.let { Badge(it, tone = Tone.Warning) }
                    }
                    if (entry.overview.isNotEmpty()) {
                        Text(entry.overview, style = vidaaText(2f, 3f, color = EvdevikColors.text2))
                    }
                }
            }
            item(key = "actions") {
                Row(
                    Modifier.padding(start = screenPadding, top = rem(2), end = screenPadding),
                    horizontalArrangement = Arrangement.spacedBy(rem(1.25f)),
                ) {
                    // A series is played episode by episode, below.
                    if (entry.playable && !entry.isSeries) {
                        val resume = Catalog.resumePosition(viewModel.history[entry.id])
                        if (resume != null) {
                            EvdevikButton(
                                "Reprendre à ${Catalog.formatClock(resume)}",
                                { play(entry.id, entry.title, (resume * 1000).toLong()) },
                                Modifier.focusRequester(firstAction),
                                kind = ButtonKind.Primary,
                                icon = EvdevikIcon.Play,
                            )
                            EvdevikButton(
                                "Depuis le début",
                                { play(entry.id, entry.title, 0L) },
                                icon = EvdevikIcon.Restart,
                            )
                        } else {
                            EvdevikButton(
                                "Lecture",
                                { play(entry.id, entry.title, 0L) },
                                Modifier.focusRequester(firstAction),
                                kind = ButtonKind.Primary,
                                icon = EvdevikIcon.Play,
                            )
                        }
                    }
                    EvdevikButton(
                        "Ma liste",
                        viewModel::toggleFavorite,
                        if (entry.playable && !entry.isSeries) Modifier else Modifier.focusRequester(firstAction),
                        icon = if (viewModel.favorite) EvdevikIcon.Check else EvdevikIcon.Plus,
                        active = viewModel.favorite,
                    )
                    // Versions of the work: to download a title not on the server, or another
                    // version of one that is.
                    EvdevikButton(
                        if (entry.localAvailable) "Autres versions" else "Télécharger",
                        {
                            navController.navigate(
                                ReleasesRoute(
                                    Catalog.releaseTitles(entry).joinToString("\n"),
                                    entry.year ?: 0,
                                    entry.type,
                                    entry.id,
                                    entry.title,
                                ),
                            )
                        },
                        icon = if (entry.localAvailable) EvdevikIcon.Versions else EvdevikIcon.Download,
                    )
                }
                // The first action takes focus when the page opens.
                LaunchedEffect(Unit) { runCatching { firstAction.requestFocus() } }
            }
            viewModel.message?.let { note ->
                item(key = "message") {
                    Message(note, Modifier.padding(start = screenPadding, top = rem(1), end = screenPadding), centered = false)
                }
            }
            if (entry.isSeries) {
                item(key = "seasons") {
                    Column(Modifier.padding(top = rem(2.5f))) {
                        RowTitle("Saisons", Modifier.padding(start = screenPadding, bottom = rem(1)))
                        ChipRow(
                            data.detail.seasons,
                            viewModel.season,
                            { it.title ?: "Saison ${it.seasonNumber ?: ""}".trim() },
                            viewModel::selectSeason,
                        )
                    }
                }
                when (val episodes = viewModel.episodes) {
                    Load.Loading -> item(key = "episodes-loading") { Message("Chargement des épisodes…") }
                    is Load.Failed -> item(key = "episodes-failed") {
                        Column(Modifier.padding(horizontal = screenPadding, vertical = rem(1))) {
                            Message(episodes.message, Modifier.padding(bottom = rem(1.25f)), MessageTone.Danger, false)
                            viewModel.season?.let { season ->
                                EvdevikButton("Réessayer", { viewModel.selectSeason(season) })
                            }
                        }
                    }
                    is Load.Ready -> if (episodes.value.isEmpty()) {
                        item(key = "episodes-empty") { Message("Aucun épisode dans cette saison.") }
                    } else {
                        items(episodes.value, key = { "episode-${it.id}" }) { episode ->
                            val code = HomeRows.episodeCode(viewModel.season?.seasonNumber, episode.episodeNumber)
                            EpisodeRow(
                                episode,
                                code,
                                Catalog.resumePosition(viewModel.history[episode.id]),
                                onPlay = { startMs -> play(episode.id, "${entry.title} · $code", startMs) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** One episode: a card that plays it (or resumes it), and "Depuis le début" when it resumes. */
@Composable
private fun EpisodeRow(episode: EpisodeItem, code: String, resume: Double?, onPlay: (Long) -> Unit) {
    val details = listOfNotNull(
        Catalog.formatDuration(episode.durationTicks?.let { it / 10_000_000.0 }),
        resume?.let { "Reprendre à ${Catalog.formatClock(it)}" },
    ).joinToString(" · ")
    Row(
        Modifier.padding(start = screenPadding, end = screenPadding, bottom = rem(1)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An episode not on the server can't be played: its card does nothing.
        ListCard(
            { if (episode.localAvailable) onPlay(resume?.let { (it * 1000).toLong() } ?: 0L) },
            Modifier.weight(1f),
        ) { focused ->
            Column(verticalArrangement = Arrangement.spacedBy(rem(0.5f))) {
                Text(
                    "$code · ${episode.title ?: episode.rawTitle ?: "Épisode ${episode.episodeNumber ?: ""}".trim()}",
                    style = vidaaText(2f, 2.75f, FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(rem(1)),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    if (details.isNotEmpty()) {
                        Text(details, style = vidaaText(1.75f, 2.375f, color = if (focused) EvdevikColors.text else EvdevikColors.muted))
                    }
                    Catalog.qualityLabel(episode.quality?.width, episode.quality?.height)?.let { Badge(it, tone = Tone.Accent) }
                    if (!episode.localAvailable) Badge("À télécharger", tone = Tone.Warning)
                    Catalog.expiryLabel(episode.localAvailable, episode.retention)?.let { Badge(it, tone = Tone.Warning) }
                }
            }
        }
        if (resume != null && episode.localAvailable) {
            EvdevikButton("Depuis le début", { onPlay(0L) }, Modifier.padding(start = rem(1.25f)), icon = EvdevikIcon.Restart)
        }
    }
}
