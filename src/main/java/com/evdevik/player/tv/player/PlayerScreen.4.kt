package com.evdevik.player.tv.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.tv.material3.Text
import com.evdevik.player.tv.ui.components.EvdevikButton
import com.evdevik.player.tv.ui.components.ButtonKind
import com.evdevik.player.tv.ui.components.screenPadding
import com.evdevik.player.tv.ui.components.vidaaText
import com.evdevik.player.tv.ui.theme.EvdevikColors
import com.evdevik.player.tv.ui.theme.rem

// Playback controls overlay: the gradient backdrop, the title and
// resolution labels, the seek bar and the row of playback buttons.
@Composable
private fun ControlsOverlay(
    model: PlayerViewModel,
    seekRequester: FocusRequester,
    onTracks: () -> Unit,
    onInteraction: () -> Unit,
) {
    // Vertical black gradient (top → bottom): the controls must always
    // read as white-on-black over any video frame.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
            0f to Color(0x99000000),
            0.25f to Color.Transparent,
            0.6f to Color.Transparent,
            1f to Color(0xE6000000),
        ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Title / notice / resolution badge.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(
                    start = screenPadding,
                    top = rem(4),
                    end = screenPadding,
                ),
        ) {
            // The end padding keeps the one-line title, which ellipsizes, clear of the resolution
            // badge drawn at TopEnd of the same Box; without it the two would overlap.
            Column(modifier = Modifier.padding(end = rem(16))) {
                Text(
                    text = model.title,
                    style = vidaaText(
                        vidaaFont = 3.25f,
                        vidaaHeight = 4f,
                        weight = FontWeight.SemiBold,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null notice draws nothing, so the title sits alone.
                model.notice?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(top = rem(0.5f)),
                        style = vidaaText(
                            vidaaFont = 1.875f,
                            vidaaHeight = 2.5f,
                            color = EvdevikColors.warning,
                        ),
                    )
                }
            }

            // When no resolution is known, no badge is drawn and the title keeps its reserved end
            // space.
            model.decodedResolution?.let {
                // Modifier order matters here: the top padding sits outside the pill, while
                // background and border come before the inner padding, so the rounded pill wraps
                // the text plus its 1 × 0.375 rem inset.
                Text(
                    text = it,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = rem(0.5f))
                        .background(
                            Color(0xB8050608),
                            RoundedCornerShape(rem(0.625f)),
                        )
                        .border(
                            rem(0.0625f),
                            Color(0x47FFFFFF),
                            RoundedCornerShape(rem(0.625f)),
                        )
                        .padding(horizontal = rem(1), vertical = rem(0.375f)),
                    style = vidaaText(
                        vidaaFont = 1.625f,
                        vidaaHeight = 2.25f,
                        weight = FontWeight.Bold,
                        color = Color.White,
                        letterSpacing = 0.04.em,
                    ),
                )
            }
        }

        // Bottom cluster: seek bar + buttons.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(
                    start = screenPadding,
                    end = screenPadding,
                    bottom = rem(4.5f),
                ),
        ) {
            // The seek bar receives seekRequester so it can be targeted for focus.
            SeekBar(model, seekRequester, onInteraction)
            Row(
                modifier = Modifier.padding(top = rem(2)),
                horizontalArrangement = Arrangement.spacedBy(rem(1.25f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each onClick lambda is remembered, keyed on model and onInteraction, so it is
                // rebuilt only when one of them changes.
                EvdevikButton(
                    text = if (model.playing) "❚❚  Pause" else "▶  Lecture",
                    onClick = remember(model, onInteraction) {
                        {
                            // The label follows model.playing, so this one button shows Pause or
                            // Lecture as the state flips.
                            model.togglePlay()
                            // The action runs first and onInteraction is reported afterwards;
                            // every playback button follows this order.
                            onInteraction()
                        }
                    },
                    kind = ButtonKind.OnVideo,
                )
                EvdevikButton(
                    text = "−10 s",
                    onClick = remember(model, onInteraction) {
                        {
                            // The offset is in seconds; a negative value seeks backwards, matching
                            // the "−10 s" label.
                            model.seekBy(-10.0)
                            onInteraction()
                        }
                    },
                    kind = ButtonKind.OnVideo,
                )
                EvdevikButton(
                    text = "+30 s",
                    onClick = remember(model, onInteraction) {
                        {
                            // This skips forward 30 seconds, matching the "+30 s" label.
                            model.seekBy(30.0)
                            onInteraction()
                        }
                    },
                    kind = ButtonKind.OnVideo,
                )
                // onTracks is passed through as is, so this button does not call onInteraction
                // itself.
                EvdevikButton(
                    text = "Audio et sous-titres",
                    onClick = onTracks,
                    kind = ButtonKind.OnVideo,
                )
            }
        }
    }
}
