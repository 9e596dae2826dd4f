/*
 * Shows the releases found for one title and lets the user hand one of them to the server for
 * download. The view model holds all shared state: the source list and current source, the load
 * state of the results, the selected season tab, the set of expanded episodes, the ids already
 * sent, the release awaiting confirmation and a sending flag. The LazyColumn shows a header,
 * optional source chips and a status banner, then one branch for each load state. Series results
 * go through seriesReleases, which splits them into season tabs and expandable episode headers.
 * Tapping any ReleaseRow sets pending, which opens the confirmation dialog.
 */
package com.evdevik.player.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import androidx.tv.material3.Text
import com.evdevik.player.tv.data.SearchResult
import com.evdevik.player.tv.domain.Releases
import com.evdevik.player.tv.ui.ReleasesRoute
import com.evdevik.player.tv.ui.container
import com.evdevik.player.tv.ui.openTab
import com.evdevik.player.tv.ui.components.EvdevikButton
import com.evdevik.player.tv.ui.components.EvdevikDialog
import com.evdevik.player.tv.ui.components.Badge
import com.evdevik.player.tv.ui.components.ChipRow
import com.evdevik.player.tv.ui.components.DialogAction
import com.evdevik.player.tv.ui.components.ListCard
import com.evdevik.player.tv.ui.components.Message
import com.evdevik.player.tv.ui.components.MessageTone
import com.evdevik.player.tv.ui.components.PageHeader
import com.evdevik.player.tv.ui.components.Tab
import com.evdevik.player.tv.ui.components.Tone
import com.evdevik.player.tv.ui.components.screenPadding
import com.evdevik.player.tv.ui.components.vidaaText
import com.evdevik.player.tv.ui.theme.EvdevikColors
import com.evdevik.player.tv.ui.theme.rem

/**
 * Choix d'une version d'un titre, dont le téléchargement est confié au serveur.
 *
 * `type == "series"` → les versions sont regroupées par onglet de saison (spéciaux et
 * intégrales/lots à part), avec un dépliage par épisode.
 */
@Composable
fun ReleasesScreen(route: ReleasesRoute, navController: NavHostController) {
    val container = container()
    // The key combines titles, year and type, so each distinct route gets its own view model
    // instance. The initializer below runs only when no instance exists yet for that key, so a
    // route with the same three values reuses the existing one.
    val viewModel: ReleasesViewModel = viewModel(
        key = "releases-${route.titles}-${route.year}-${route.type}",
        factory = viewModelFactory {
            initializer {
                ReleasesViewModel(
                    container,
                    route,
                )
            }
        }
    )

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = rem(6)),
    ) {
        item(key = "header") {
            PageHeader(
                title = "Versions de ${route.heading}",
                description = "Le téléchargement est confié au serveur Evdevik. Les versions les mieux définies sont en tête.",
            )
        }
        // Onglets de source, affichés seulement quand il y en a plusieurs.
        if (viewModel.sources.size > 1) {
            item(key = "sources") {
                // viewModel::search is passed as the chip callback, so selecting another source
                // starts a new search with it.
                ChipRow(
                    viewModel.sources,
                    viewModel.source,
                    { it.label },
                    viewModel::search,
                )
            }
        }
        // Bandeau d'état, avec un accès direct aux téléchargements.
        viewModel.message?.let { note ->
            item(key = "notice") {
                Row(
                    Modifier.padding(start = screenPadding, top = rem(1), end = screenPadding),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight with fill = false lets the message shrink to make room without
                    // stretching, so the downloads button keeps its natural width on the same row.
                    Message(note, Modifier.weight(1f, fill = false).padding(end = rem(1.5f)), centered = false)
                    EvdevikButton("Voir les téléchargements", { navController.openTab(Tab.Downloads) })
                }
            }
        }
        item(key = "list-top") {
            Spacer(Modifier.height(rem(1)))
        }

        // The load state is read once into results so the smart casts to Failed and Ready hold
        // inside each branch.
        when (val results = viewModel.results) {
            // While waiting is set, its text replaces the default searching label and the tone
            // switches from Muted to Warning.
            Load.Loading -> item(key = "loading") {
                Message(
                    viewModel.waiting ?: "Recherche sur ${viewModel.source.label}\u2026",
                    tone = if (viewModel.waiting != null) MessageTone.Warning else MessageTone.Muted
                )
            }

            is Load.Failed -> item(key = "failed") {
                Column(Modifier.padding(horizontal = screenPadding, vertical = rem(1))) {
                    Message(
                        results.message,
                        Modifier.padding(bottom = rem(1.25f)),
                        MessageTone.Danger,
                        false,
                    )
                    // Retry searches the current source again rather than resetting it.
                    EvdevikButton("Réessayer", { viewModel.search(viewModel.source) })
                }
            }

            is Load.Ready -> if (results.value.isEmpty()) {
                item(key = "empty") { Message("Aucune release trouvée pour ce titre sur ${viewModel.source.label}.") }
            } else {
                // Hors séries, la première version reçoit le focus à l'arrivée.
                val releaseSeasons = route.type == "series"
                // A series route switches to season tabs. Otherwise the private itemsIndexed below
                // emits a flat list keyed by resultId, and only index 0 asks for focus.
                if (releaseSeasons) seriesReleases(results.value, viewModel)
                else itemsIndexed(results.value) { index, release ->
                    ReleaseRow(
                        release,
                        release.resultId in viewModel.sent,
                        focusFirst = index == 0,
                        onClick = { viewModel.pending = release },
                    )
                }
            }
        }

        // The count of discarded results appears only once results are Ready. While loading or
        // after a failure it stays hidden even if excluded is positive.
        if (viewModel.excluded > 0 && viewModel.results is Load.Ready) {
            item(key = "excluded") {
                Text(
                    "${viewModel.excluded} résultat(s) d’autres œuvres écarté(s).",
                    Modifier.padding(horizontal = screenPadding, vertical = rem(0.5f)),
                    style = vidaaText(1.625f, 2.25f, color = EvdevikColors.muted)
                )
            }
        }
    }

    // A non-null pending release opens the dialog, and both Annuler and dismissal clear it. While
    // sending is true the confirm action does nothing, so repeated presses cannot call confirm
    // twice.
    viewModel.pending?.let { release ->
        EvdevikDialog(
            "Télécharger cette version ?",
            "${release.title ?: ""}\nLe serveur l’ajoute à sa file de téléchargement ; le titre sera lisible une fois importé dans le catalogue.",
            listOf(
                DialogAction(
                    if (viewModel.sending) "Envoi…" else "Télécharger",
                    true
                ) { if (!viewModel.sending) viewModel.confirm() },
                DialogAction("Annuler") { viewModel.pending = null }
            ),
            { viewModel.pending = null }
        )
    }
}

/**
 * Emits the series view for a non-empty list: a total line, a chip row of season tabs, then only
 * the groups whose tab matches the selected one. Each group shows either expandable episode
 * headers or a flat quality-sorted list.
 */
private fun LazyListScope.seriesReleases(
    results: List<SearchResult>,
    viewModel: ReleasesViewModel,
) {
    val grouped = Releases.groupBySeason(results)
    // Several groups can share one tab key, so their sizes are summed. For example, a
    // CompleteSeries group of 2 and a MultiSeason group of 3 both map to "other", which gives a
    // count of 5.
    val tabCounts = buildMap {
        grouped.forEach { group ->
            val key = group.tabKey()
            put(key, (get(key) ?: 0) + group.results.size)
        }
    }
    // Saisons dans l'ordre, puis les spéciaux, puis le reste.
    val tabs = tabCounts.keys.sortedWith(
        compareBy<String> { if (it == "other") Int.MAX_VALUE else if (it == "0") Int.MAX_VALUE - 1 else it.toInt() })
    // A remembered tab is kept only while it still exists in the current results; otherwise the
    // first sorted tab is shown.
    val selectedTab = viewModel.seasonTab?.takeIf { it in tabs } ?: tabs.first()

    item(key = "total") {
        Text(
            "${results.size} version${if (results.size > 1) "s" else ""} de la série sur ${viewModel.source.label}",
            Modifier.padding(start = screenPadding, top = rem(1), end = screenPadding),
            style = vidaaText(2.0f, 2.75f, color = EvdevikColors.muted),
        )
    }
    item(key = "season-tabs") {
        ChipRow(
            tabs,
            selectedTab,
            { tabLabel(tabCounts, it) },
            { viewModel.seasonTab = it },
        )
    }
    // Only the groups of the selected tab are emitted, so switching tabs rebuilds the list below
    // the chips.
    grouped.filter { it.tabKey() == selectedTab }.forEach { group ->
        item(key = "group-${group.key}") {
            Text(
                "${group.label} · ${group.results.size} version${if (group.results.size > 1) "s" else ""}",
                Modifier.padding(
                    horizontal = screenPadding,
                    vertical = rem(1)
                ),
                style = vidaaText(
                    1.75f,
                    2.375f,
                    FontWeight.SemiBold,
                    EvdevikColors.text2,
                    true,
                    0.04.em
                ),
            )
        }
        val episodeGroups = Releases.episodeGroups(group.results)
        // Les spéciaux ne sont dépliés par épisode que si chaque version a un numéro d'épisode.
        val hasEpisodeGroups = when (group.category) {
            Releases.SeasonCategory.Episodes -> true
            // Specials with 4 results, of which only 3 appear in episodeGroups, give a sum of 3
            // instead of 4, so they fall back to the flat sorted list.
            Releases.SeasonCategory.Specials -> episodeGroups.sumOf { it.second.size } == group.results.size
            else -> false
        }
        if (hasEpisodeGroups) {
            episodeGroups.forEach { (episode, versions) ->
                val seasonKey = group.season ?: "?"
                // The key pairs the season, or "?" when it is absent, with the episode number, so
                // season 2 episode 5 becomes "2-5". Because the opened set lives in the view
                // model, expanded episodes stay expanded when switching tabs and back.
                val openKey = "$seasonKey-$episode"
                // isOpen is read while the list is built, and the toggle below uses that value to
                // decide whether to remove or add the key.
                val isOpen = openKey in viewModel.opened
                item(key = "episode-${group.key}-$episode") {
                    EpisodeReleasesHeader(
                        season = group.season,
                        episode = episode,
                        results = versions,
                        open = isOpen,
                        onToggle = {
                            viewModel.opened =
                                if (isOpen) viewModel.opened - openKey else viewModel.opened + openKey
                        },
                    )
                }
                // Versions are emitted only for open episodes and are indented by rem(3.5f) under
                // their header. Their keys include openKey, so the same resultId can appear under
                // two episodes without a key clash.
                if (isOpen) items(
                    count = versions.size,
                    key = { "release-$openKey-${versions[it].resultId}" },
                ) { index ->
                    val release = versions[index]
                    ReleaseRow(
                        release,
                        release.resultId in viewModel.sent,
                        false,
                        rem(3.5f)
                    ) { viewModel.pending = release }
                }
            }
        } else {
            // Groups that are not split by episode are ordered by Releases.sortByQuality. Their
            // keys include group.key so that rows stay unique across groups.
            val sorted = Releases.sortByQuality(group.results)
            items(count = sorted.size, key = { "release-${group.key}-${sorted[it].resultId}" }) { index ->
                val release = sorted[index]
                ReleaseRow(release, release.resultId in viewModel.sent, false) { viewModel.pending = release }
            }
        }
    }
}

/**
 * Returns the season number as text for grouped seasons, including "0" for specials. It returns
 * "other" when the season is null or the category is CompleteSeries, MultiSeason or Other.
 */
private fun Releases.SeasonGroup.tabKey(): String =
    if (season != null && category != Releases.SeasonCategory.CompleteSeries &&
        category != Releases.SeasonCategory.MultiSeason &&
        category != Releases.SeasonCategory.Other
    ) season.toString() else "other"

/**
 * Counts {"3": 7} with key "3" give "Saison 3 (7)". A key missing from counts prints "null" inside
 * the parentheses.
 */
internal fun tabLabel(counts: Map<String, Int>, key: String): String {
    val prefix =
        if (key == "other") "Intégrales, lots et autres" else if (key == "0") "Spéciaux" else "Saison $key"
    return "$prefix (${counts[key]})"
}

@Composable
private fun EpisodeReleasesHeader(
    season: Int?,
    episode: Int,
    results: List<SearchResult>,
    open: Boolean,
    onToggle: () -> Unit,
) {
    // Season 1 and episode 5 give "S01E05"; without a season the code is just "E05".
    val code = buildString {
        if (season != null) append("S${season.twoDigits()}")
        append("E${episode.twoDigits()}")
    }
    // Each result contributes its first non-null value among qualityLabel, resolution and quality.
    // Blank values are dropped and duplicates merged, while languages are capped at four distinct
    // badges.
    val qualities = results.mapNotNull { it.qualityLabel ?: it.resolution ?: it.quality }
        .filter { it.isNotBlank() }.distinct()
    val languages = results.flatMap { it.languageBadges }.filter(String::isNotBlank)
        .distinct().take(4)

    ListCard(
        onClick = onToggle,
        modifier = Modifier.padding(start = screenPadding, end = screenPadding, bottom = rem(1)),
        background = if (open) Color(0x737B8CFF) else Color.Transparent,
        contentPadding = PaddingValues(horizontal = rem(2.25f), vertical = rem(1.25f)),
    ) { focused ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                code, Modifier.padding(end = rem(1.5f)), style = vidaaText(
                    1.75f,
                    2.375f,
                    FontWeight.Bold,
                    EvdevikColors.accent,
                    true
                )
            )
            Text(
                (if (season == 0) "Épisode spécial " else "Épisode ") + episode,
                Modifier.padding(end = rem(1.5f)),
                style = vidaaText(2.0f, 2.75f, FontWeight.Medium),
            )
            // Empty parts are filtered out before joining, so no separator dangles. For example,
            // three versions with no languages read "3 versions · 1080p, 720p".
            Text(
                listOf(
                    "${results.size} version${if (results.size > 1) "s" else ""}",
                    qualities.joinToString(", "),
                    languages.joinToString(", "),
                ).filter { it.isNotEmpty() }
                    .joinToString(" · "),
                Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = vidaaText(1.625f, 2.25f, color = EvdevikColors.muted),
            )
            // The toggle label switches to the primary text colour only while the card has focus.
            Text(
                if (open) "Masquer" else "Voir les versions",
                style = vidaaText(
                    1.5f,
                    2.0f,
                    color = if (focused) EvdevikColors.text else EvdevikColors.muted
                ),
            )
        }
    }
}

/**
 * Pads to at least two digits: 5 gives "05", while 123 stays "123".
 */
private fun Int.twoDigits(): String = toString().padStart(2, '0')

/**
 * Keys rows by resultId, so resultIds must be unique within the list, because a lazy list rejects
 * repeated keys.
 */
private fun LazyListScope.itemsIndexed(
    list: List<SearchResult>,
    content: @Composable (index: Int, result: SearchResult) -> Unit,
) {
    items(
        count = list.size,
        key = { list[it].resultId }) { content(it, list[it]) }
}

@Composable
private fun ReleaseRow(
    result: SearchResult,
    sent: Boolean,
    focusFirst: Boolean,
    indent: Dp = rem(0),
    onClick: () -> Unit,
) {
    // Sert à donner le focus à la première ligne quand focusFirst est demandé.
    val firstItem = remember { FocusRequester() }
    // A FocusRequester is attached to every row, but only rows created with focusFirst ever
    // request focus.
    ListCard(
        onClick = onClick,
        modifier = Modifier
            .padding(
                start = screenPadding + indent,
                end = screenPadding,
                bottom = rem(1.25f),
            )
            .focusRequester(firstItem),
    ) {
        Column {
            Text(
                result.title ?: "Release sans nom",
                Modifier.padding(bottom = rem(0.5f)),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = vidaaText(2.0f, 2.75f, FontWeight.Medium),
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(rem(1)),
                verticalArrangement = Arrangement.spacedBy(rem(0.375f)),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                (result.qualityLabel ?: result.resolution ?: result.quality)?.let {
                    Badge(it, tone = Tone.Accent)
                }
                result.languageBadges.take(4).forEach { language -> Badge(language) }
                result.videoCodec?.let { Badge(it) }
                result.hdr?.let { Badge(it) }
                result.audio?.let { Badge(it) }
                result.sourceLabel?.let { Badge(it) }
                // Builds one muted metadata line from the size label, the seeder count (12 gives
                // "12 sources") and the display title, which is used only for season or episode
                // scoped releases. Null parts are dropped, and the line is omitted entirely when
                // none remain.
                listOfNotNull(
                    Releases.sizeLabel(result.size),
                    result.seeders?.let { "$it sources" },
                    Releases.displayTitle(result).takeIf {
                        (result.releaseScope == "season" || result.releaseScope == "episode") && it != null
                    },
                )
                    .takeIf { it.isNotEmpty() }
                    ?.let {
                        Text(
                            it.joinToString(" · "),
                            style = vidaaText(2.0f, 2.75f, color = EvdevikColors.muted)
                        )
                    }
                if (result.alreadyInLibrary) Badge("Déjà dans la bibliothèque", tone = Tone.Success)
                if (sent) Badge("Envoyée", tone = Tone.Success)
            }
        }
    }
    if (focusFirst) {
        // With a Unit key the effect runs once each time the row enters composition. runCatching
        // absorbs the exception requestFocus throws if the requester is not yet attached to a
        // laid-out node.
        LaunchedEffect(Unit) {
            runCatching { firstItem.requestFocus() }
        }
    }
}
