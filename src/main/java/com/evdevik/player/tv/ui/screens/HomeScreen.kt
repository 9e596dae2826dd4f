/*
 * Shows the home screen: a HomeViewModel built from the app container yields a loading, failed or
 * ready state, and the ready state draws a hero area over a backdrop, with lazy content rows
 * below. Each row reports focus through two callbacks. One saves the row key and entry id so focus
 * can be restored. The other feeds `focused`, which becomes the hero only after focus has rested
 * for a short time. Scrolling away from the top is reported to the caller through
 * onScrolledChange.
 */
package com.evdevik.player.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.evdevik.player.tv.domain.Entry
import com.evdevik.player.tv.ui.DetailRoute
import com.evdevik.player.tv.ui.components.Backdrop
import com.evdevik.player.tv.ui.components.Badge
import com.evdevik.player.tv.ui.components.CenteredMessage
import com.evdevik.player.tv.ui.components.Tone
import com.evdevik.player.tv.ui.components.screenPadding
import com.evdevik.player.tv.ui.container
import com.evdevik.player.tv.ui.theme.EvdevikColors
import kotlinx.coroutines.delay

/** Home: backdrop + metadata hero on the focused item, then the content rows below. */
@Composable
fun HomeScreen(navController: NavHostController, onScrolledChange: (Boolean) -> Unit) {
    val container = container()
    // The factory's initializer runs only when the owner has no HomeViewModel yet, so the
    // container is captured at first creation and an existing model is reused.
    val viewModel: HomeViewModel = viewModel(
        factory = viewModelFactory { initializer { HomeViewModel(container) } },
    )
    // Refreshes the personal rows on every return to Home (not on the first resume).
    var resumed by rememberSaveable { mutableStateOf(false) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Because `resumed` is saveable, a resume right after the screen is recreated also counts
        // as a return and triggers refresh.
        if (resumed) viewModel.refresh()
        resumed = true
    }

    when (val state = viewModel.content) {
        Load.Loading -> CenteredMessage("Chargement du catalogue…")
        is Load.Failed -> CenteredMessage(state.message, action = "Réessayer", onAction = { viewModel.load(true) })
        is Load.Ready -> HomeContentView(state.value, onScrolledChange) { entry -> navController.navigate(DetailRoute(entry.id)) }
    }
}

@Composable
private fun HomeContentView(content: HomeContent, onScrolledChange: (Boolean) -> Unit, onOpen: (Entry) -> Unit) {
    // Used only to turn the hero's backdrop path into an absolute address.
    val api = container().api
    // Remembers the last focused row and item so focus can be restored on them.
    var focusedRow by rememberSaveable { mutableStateOf(content.rows.firstOrNull()?.key) }
    // -1L means no focused entry; it is also stored when a row reports focus with a null entry.
    var focusedId by rememberSaveable { mutableStateOf(content.rows.firstOrNull()?.entries?.firstOrNull()?.id ?: -1L) }
    // The hero follows the focused card, with a short delay so fast scrolling doesn't
    // reload the backdrop at every step.
    var focused by remember { mutableStateOf<Entry?>(null) }
    // Starts from the first slide and, unlike the focus keys, is not saveable, so after recreation
    // it starts from the first slide again until a card is focused.
    var hero by remember { mutableStateOf(content.slides.firstOrNull()) }
    // Keyed on `focused`, so each new focus cancels the pending delay and starts it again. With
    // cards focused 100 ms apart, only the last one becomes the hero, 350 ms after it was reached.
    // A null focus leaves the current hero in place.
    LaunchedEffect(focused) {
        val entry = focused ?: return@LaunchedEffect
        delay(350)
        hero = entry
    }
    // Tells the frame once the rows have scrolled from the top, so the bar changes its style.
    val listState = rememberLazyListState()
    LaunchedEffect(listState) {
        // snapshotFlow emits the current value first and then only changes, so the caller gets
        // false at start and one call per switch between top and scrolled.
        snapshotFlow { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0 }
            .collect { onScrolledChange(it) }
    }

    // The effects above are set up before this return, so they also run when the catalogue is
    // empty.
    if (content.rows.isEmpty()) {
        CenteredMessage("Le catalogue est vide. Cherchez un film ou une série dans l’onglet Recherche.")
        return
    }
    // The backdrop is drawn first so the hero text and rows are laid over it.
    Box(Modifier.fillMaxSize()) {
        // The backdrop covers the top part of the screen.
        Backdrop(
            api.absolute(hero?.backdropPath),
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.72f)
                .align(Alignment.TopEnd),
        )
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The fixed 168 dp height keeps the rows at the same place whatever the hero's
            // overview length; with no hero, HeroInfo lays out nothing and the rows move up.
            HeroInfo(
                hero,
                Modifier
                    .padding(start = screenPadding, top = 64.dp)
                    .width(600.dp)
                    .height(168.dp),
            )
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(bottom = 48.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Row keys must be unique in a LazyColumn, and they let each row keep its item
                // state when the list is refreshed or reordered.
                items(content.rows, key = { it.key }) { row ->
                    HomeRowItem(
                        content.rows, row, api, onOpen, focusedRow, focusedId,
                        onFocusHero = { focused = it },
                        onFocus = { entry ->
                            focusedRow = row.key
                            focusedId = entry?.id ?: -1L
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun HeroInfo(entry: Entry?, modifier: Modifier) {
    // With no hero yet, for example when there are no slides and no card has been focused, nothing
    // is shown.
    if (entry == null) return
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Text(
            entry.title,
            style = MaterialTheme.typography.displayMedium,
            color = EvdevikColors.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Null parts are dropped, and an empty genre list becomes null and is dropped too. For
            // example, year 2019, a film, no duration and genres [Drame] gives "2019  ·  Film  ·
            // Drame".
            Text(
                listOfNotNull(
                    entry.year?.toString(),
                    if (entry.isSeries) "Série" else "Film",
                    entry.durationLabel,
                    entry.genres.take(3).joinToString(", ").takeIf { it.isNotEmpty() },
                ).joinToString("  ·  "),
                style = MaterialTheme.typography.titleMedium,
                color = EvdevikColors.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // Quality badge, then availability: "Disponible" when the entry is available
            // locally, "À télécharger" otherwise.
            entry.qualityLabel?.let { Badge(it, Tone.Accent) }
            if (entry.localAvailable) Badge("Disponible", Tone.Success)
            else Badge("À télécharger", Tone.Warning)
            // The expiry badge, when present, always comes after the availability badge.
            entry.expiryLabel?.let { Badge(it, Tone.Warning) }
        }
        // An empty overview adds no line, so the column keeps only the title and metadata row.
        if (entry.overview.isNotEmpty()) {
            Text(
                entry.overview,
                style = MaterialTheme.typography.bodyLarge,
                color = EvdevikColors.text.copy(alpha = 0.85f),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
