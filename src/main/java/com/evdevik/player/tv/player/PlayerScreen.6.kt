package com.evdevik.player.tv.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.Text
import com.evdevik.player.tv.ui.components.vidaaText
import com.evdevik.player.tv.ui.theme.EvdevikColors
import com.evdevik.player.tv.ui.theme.rem

@Composable
private fun TracksPanel(model: PlayerViewModel, onClose: () -> Unit) {
    // Attached to exactly one item: the first audio track, or "Désactivés" when there are no audio
    // tracks.
    val first = remember { FocusRequester() }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .width(65.rem())
                .background(Color(0xF7010318)),
            contentPadding = PaddingValues(start = 3.5f.rem(), top = 2.rem(), end = 3.5f.rem(), bottom = 2.5f.rem()),
            verticalArrangement = Arrangement.spacedBy(0.75f.rem()),
        ) {
            item {
                androidx.tv.material3.Text(
                    "Audio",
                    color = Color(PlayerUi.ink),
                    style = vidaaText(size = 2.25f, weight = 800, color = Color(PlayerUi.ink)),
                )
            }
            // Placeholder so the audio section is never empty; it is shown as selected and its
            // click does nothing.
            if (model.audioTracks.isEmpty()) item { TrackItem("Audio par défaut", true, onClick = {}) }
            // Keys are prefixed because audio and subtitle tracks share this one list and can have
            // the same index, and lazy keys must be unique.
            items(model.audioTracks, key = { "a" + it.index }) { track ->
                // The first audio track takes the initial focus
                TrackItem(
                    track.label,
                    model.selectedAudio?.index == track.index,
                    if (track == model.audioTracks.first()) Modifier.focusRequester(first) else Modifier,
                ) {
                    // Selection is applied before closing, so the panel closes on the new track.
                    model.selectAudio(track)
                    onClose()
                }
            }
            item {
                androidx.tv.material3.Text(
                    "Sous-titres",
                    modifier = Modifier.padding(top = 2.rem()),
                    color = Color(PlayerUi.ink),
                    style = vidaaText(size = 2.25f, weight = 800, color = Color(PlayerUi.ink)),
                )
            }
            // With no audio tracks this item takes the initial focus, since the placeholder above
            // has no requester.
            item {
                TrackItem(
                    "Désactivés",
                    model.selectedSubtitle == null,
                    if (model.audioTracks.isEmpty()) Modifier.focusRequester(first) else Modifier,
                ) {
                    model.selectSubtitle(null)
                    onClose()
                }
            }
            items(model.subtitleTracks, key = { "s" + it.index }) { track ->
                TrackItem(
                    track.label,
                    model.selectedSubtitle?.index == track.index,
                    Modifier,
                ) {
                    model.selectSubtitle(track)
                    onClose()
                }
            }
            item {
                Text(
                    text = model.deliveryLabel,
                    modifier = Modifier.padding(top = 1.rem()),
                    style = vidaaText(size = 1.625f, lineHeight = 2.25f, color = EvdevikColors.Muted),
                )
            }
        }
    }
    // Move focus into the panel once it is shown
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not attached to a composed item yet, so a failed
        // initial focus is ignored rather than crashing the screen.
        runCatching { first.requestFocus() }
    }
    // Back closes the panel instead of leaving the player.
    BackHandler(onBack = onClose)
}
