package com.evdevik.player.tv.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.tv.material3.Text
import com.evdevik.player.tv.ui.components.vidaaText
import com.evdevik.player.tv.ui.theme.EvdevikColors
import com.evdevik.player.tv.ui.theme.rem

private fun PlayerViewModel.leave(onExit: () -> Unit) {
    // The model is closed before onExit runs, so that happens before the caller moves on.
    close()
    onExit()
}

/** Reveal the controls and record the time of this interaction. */
private fun show(controls: MutableState<Boolean>, interaction: MutableLongState) {
    controls.value = true
    // nanoTime is monotonic, so wall-clock changes do not affect elapsed-time checks.
    interaction.longValue = System.nanoTime()
}

/** Back press: close the panel, else hide the controls while playing, else leave the player. */
private fun handleBack(
    model: PlayerViewModel, panel: MutableState<Boolean>, controls: MutableState<Boolean>,
    interaction: MutableLongState, onExit: () -> Unit,
) {
    when {
        panel.value -> {
            panel.value = false
            // Closing the panel keeps the controls visible and restarts their interaction time.
            show(controls, interaction)
        }
        // Controls are hidden only while ready and playing; when paused, not ready, or with the
        // controls already hidden, Back leaves the player.
        controls.value && model.phase == PlayerPhase.Ready && model.playing ->
            controls.value = false
        else -> model.leave(onExit)
    }
}

@Composable
private fun CenterNote(text: String, detail: String?) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text, style = vidaaText(2.5f, 3.25f))
            detail?.let {
                Text(
                    it, Modifier.padding(top = rem(1)), style = vidaaText(1.875f, 2.5f, color = EvdevikColors.warning),
                )
            }
        }
    }
}
