package com.evdevik.player.tv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.evdevik.player.tv.data.EvdevikApi
import com.evdevik.player.tv.domain.Entry
import com.evdevik.player.tv.domain.HomeRow
import com.evdevik.player.tv.domain.HomeRows
import com.evdevik.player.tv.domain.ResumeItem
import com.evdevik.player.tv.ui.components.PosterRow
import com.evdevik.player.tv.ui.components.PosterSpacing
import com.evdevik.player.tv.ui.components.ProgressBar
import com.evdevik.player.tv.ui.components.screenPadding
import com.evdevik.player.tv.ui.theme.EvdevikColors

/**
 * One shelf of Home: posters, or landscape resume cards (episode label, time left) when the row is
 * landscape. A focused card is reported for the hero and remembered; the remembered card takes
 * focus again when the shelf is composed anew, e.g. on the return from a title.
 */
@Composable
internal fun HomeRowItem(
    rows: List<HomeRow>,
    row: HomeRow,
    api: EvdevikApi,
    onOpen: (Entry) -> Unit,
    focusedRow: String?,
    focusedId: Long,
    onFocusHero: (Entry?) -> Unit,
    onFocus: (Entry?) -> Unit,
) {
    // A remembered row that is gone (nothing left to resume, say) hands focus to the first row.
    val restoreRow = focusedRow?.takeIf { key -> rows.any { it.key == key } } ?: rows.first().key
    val restoreId = focusedId.takeIf { row.key == restoreRow && it >= 0 }
    val focus: (Entry) -> Unit = { onFocusHero(it); onFocus(it) }
    if (!row.landscape) {
        PosterRow(row.title, row.entries, api::absolute, onOpen, progress = row.progress, restoreId = restoreId, onFocused = focus)
        return
    }
    Column {
        Text(row.title, Modifier.padding(start = screenPadding), color = EvdevikColors.text, style = MaterialTheme.typography.titleLarge)
        row.subtitle?.let {
            Text(it, Modifier.padding(start = screenPadding), color = EvdevikColors.muted, style = MaterialTheme.typography.bodyMedium)
        }
        // Two episodes of one series share its entry, so the cards are keyed by the saved id.
        val first = row.resume.indexOfFirst { it.entry.id == restoreId }
        LazyRow(
            modifier = Modifier.focusRestorer(),
            contentPadding = PaddingValues(horizontal = screenPadding, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(PosterSpacing),
        ) {
            itemsIndexed(row.resume, key = { _, item -> item.mediaId }) { i, item ->
                ResumeCard(item, api.absolute(item.entry.backdropPath), i == first, { onOpen(item.entry) }) { focus(item.entry) }
            }
        }
    }
}

@Composable
private fun ResumeCard(item: ResumeItem, imageUrl: String?, requestFocus: Boolean, onClick: () -> Unit, onFocused: () -> Unit) {
    val focusRequester = remember { FocusRequester() }
    Column(Modifier.width(280.dp)) {
        Surface(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .focusRequester(focusRequester)
                .onFocusChanged { if (it.isFocused) onFocused() },
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = EvdevikColors.surface,
                focusedContainerColor = EvdevikColors.surfaceHigh,
            ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
            border = ClickableSurfaceDefaults.border(
                focusedBorder = Border(BorderStroke(3.dp, EvdevikColors.focus), shape = RoundedCornerShape(10.dp)),
            ),
        ) {
            Box(Modifier.fillMaxSize()) {
                if (imageUrl != null) {
                    AsyncImage(imageUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                ProgressBar(item.progress, Modifier.align(Alignment.BottomStart).fillMaxWidth())
            }
        }
        Text(
            item.entry.title, Modifier.padding(top = 6.dp), color = EvdevikColors.text, maxLines = 1,
            overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge,
        )
        // For example "S02E05 · Encore 47 min"; a film shows the time left alone.
        Text(
            listOfNotNull(item.episodeLabel, HomeRows.remainingLabel(item.position, item.duration)).joinToString(" · "),
            color = EvdevikColors.muted, maxLines = 1, style = MaterialTheme.typography.labelMedium,
        )
    }
    if (requestFocus) {
        LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    }
}
