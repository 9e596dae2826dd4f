package com.evdevik.player.tv.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.Text
import com.evdevik.player.tv.ui.components.EvdevikButton
import com.evdevik.player.tv.ui.components.screenPadding
import com.evdevik.player.tv.ui.components.vidaaText
import com.evdevik.player.tv.ui.theme.rem

// Failure overlay: shows the failure message with an optional retry button and a back
// button; the first button gets the focus.
@Composable
private fun FailureView(
    phase: PlayerPhase.Failed,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    // Remembered so the effect and the button modifier share one requester across recompositions.
    val firstFocus = remember { FocusRequester() }
    // Alpha 0xCC is 204/255, about 80% opaque, so the content behind stays faintly visible.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xCC000000))) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = screenPadding, top = rem(20), end = screenPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = phase.message,
                modifier = Modifier.padding(bottom = rem(2.5f)).widthIn(max = rem(100)),
                style = vidaaText(2.5f, 3.5f),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(rem(1.25f)),
                verticalAlignment = Alignment.Top,
            ) {
                if (phase.canRetry) {
                    EvdevikButton("Réessayer", onClick = onRetry, modifier = Modifier.focusRequester(firstFocus), true)
                }
                // The requester goes on exactly one button: retry when it is shown, otherwise
                // back.
                EvdevikButton(
                    "Retour",
                    onClick = onBack,
                    modifier = if (phase.canRetry) Modifier else Modifier.focusRequester(firstFocus),
                )
            }
        }
    }
    // Keyed on phase, so each new failure moves focus again. requestFocus throws if the requester
    // is not yet attached to a node, and runCatching drops that case instead of crashing.
    LaunchedEffect(phase) { runCatching { firstFocus.requestFocus() } }
}
