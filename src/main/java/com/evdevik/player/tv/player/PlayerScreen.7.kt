package com.evdevik.player.tv.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.tv.material3.Text
import com.evdevik.player.tv.ui.components.EvdevikButton
import com.evdevik.player.tv.ui.components.ButtonKind
import com.evdevik.player.tv.ui.components.vidaaText
import com.evdevik.player.tv.ui.theme.rem

/**
 * Panel heading: the top gap is six times the bottom gap, so each title sits close to the items
 * below it.
 */
@Composable
private fun PanelTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = rem(1.5f), bottom = rem(.25f)),
        style = vidaaText(2.5f, 3.25f, FontWeight.SemiBold),
    )
}

/**
 * Always fills the width, chained after the caller's modifier; onClick comes last so callers can
 * pass a trailing lambda.
 */
@Composable
private fun TrackItem(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The selected track gets a leading check mark and the active button state.
    EvdevikButton(
        label = if (selected) "✓  $label" else label,
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        kind = ButtonKind.Track,
        active = selected,
    )
}
