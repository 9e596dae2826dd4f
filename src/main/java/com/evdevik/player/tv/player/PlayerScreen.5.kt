package com.evdevik.player.tv.player

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.tv.material3.Text
import com.evdevik.player.tv.domain.Catalog
import com.evdevik.player.tv.ui.components.focusRings
import com.evdevik.player.tv.ui.components.vidaaText
import com.evdevik.player.tv.ui.theme.EvdevikColors
import com.evdevik.player.tv.ui.theme.rem

/**
 * Remote-driven seek bar. onInteraction runs after every key it handles, so the caller learns of
 * each seek or play toggle.
 */
@Composable
private fun SeekBar(
    model: PlayerViewModel,
    requester: FocusRequester,
    onInteraction: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val duration = model.durationSeconds
    // Null or zero duration gives an empty bar instead of dividing by zero; the clamp keeps
    // overruns within the bar. Example: 30 s of 120 s gives 0.25.
    val fraction = if (duration != null && duration > 0)
        (model.positionSeconds / duration).toFloat().coerceIn(0f, 1f) else 0f

    Column {
        // Track container; the visible bar grows from 1 rem to 1.75 rem on focus (both rounded).
        Box(
            modifier = Modifier.fillMaxWidth().height(rem(1.75f)),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The corner radius is half the height, so the bar stays pill-shaped at both sizes.
            val barHeight = if (focused) rem(1.75f) else rem(1f)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(barHeight)
                    .focusRequester(requester)
                    .onFocusChanged { focused = it.isFocused }
                    .onKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                        // Handled keys return true so Left/Right seek instead of moving focus;
                        // other keys return false and keep normal navigation. Only KeyDown acts,
                        // so a press is not applied twice.
                        when (event.key) {
                            Key.DirectionLeft -> { model.seekBy(-10.0); onInteraction(); true }
                            Key.DirectionRight -> { model.seekBy(10.0); onInteraction(); true }
                            Key.DirectionCenter, Key.Enter -> {
                                model.togglePlay(); onInteraction(); true
                            }
                            else -> false
                        }
                    }
                    .focusable()
                    .focusRings(focused, barHeight / 2, rem(0.25f) to EvdevikColors.focus)
                    .clip(RoundedCornerShape(barHeight / 2))
                    .background(Color(0x54FFFFFF)),
            ) {
                // focusRings comes before clip, so the ring is drawn outside the clipped track.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction)
                        .fillMaxHeight()
                        .background(EvdevikColors.accent),
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = rem(1f)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = Catalog.formatClock(model.positionSeconds),
                style = vidaaText(size = 1.875f, line = 2.5f),
            )
            // Remaining time, shown with a minus sign and never negative. Example: 120 s total at
            // 30 s gives −formatClock(90). It stays empty while duration is unknown.
            Text(
                text = duration?.let { total ->
                    "\u2212" + Catalog.formatClock((total - model.positionSeconds).coerceAtLeast(0.0))
                }.orEmpty(),
                style = vidaaText(
                    size = 1.875f,
                    line = 2.5f,
                    color = EvdevikColors.muted,
                ),
            )
        }
    }
}
