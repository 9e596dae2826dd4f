package com.evdevik.player.tv.player

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.media3.ui.PlayerView
import com.evdevik.player.tv.ui.container
import kotlinx.coroutines.delay

/** Durée d'inactivité avant de masquer automatiquement les contrôles. */
private const val CONTROLS_TIMEOUT_MS = 5_000L

@Composable
fun PlayerScreen(
    mediaId: Long,
    title: String,
    startMs: Long,
    onExit: () -> Unit,
) {
    val context = LocalContext.current.applicationContext as Application
    // Keys the ViewModel, so a new mediaId or startMs builds a fresh PlayerViewModel instead of
    // reusing the old one. For example, media 42 at 90000 ms gives "player-42-90000".
    val restartSignature = "player-$mediaId-$startMs"
    val container = container()

    val model: PlayerViewModel = viewModel(
        key = restartSignature,
        factory = viewModelFactory {
            initializer { PlayerViewModel(context, container, mediaId, title, startMs) }
        },
    )

    // Relaie les événements ON_START / ON_STOP du cycle de vie au modèle.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { model.onStart() }
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { model.onStop() }

    // Visibilité des contrôles superposés (auto-masqués) et du panneau pistes.
    val controlsVisible = remember { mutableStateOf(true) }
    val showTracks = remember { mutableStateOf(false) }
    val lastInteraction = remember { mutableLongStateOf(0L) }

    val rootFocus = remember { FocusRequester() }
    val seekFocus = remember { FocusRequester() }

    fun showControls() {
        controlsVisible.value = true
        // The timestamp only serves as an effect key. Each new value cancels and restarts the
        // auto-hide timer.
        lastInteraction.longValue = System.nanoTime()
    }

    /**
     * Recul progressif sur Retour : fermer d'abord le panneau de pistes,
     * puis masquer les contrôles, et seulement ensuite quitter le lecteur.
     */
    val onBack: () -> Unit = {
        when {
            showTracks.value -> {
                showTracks.value = false
                showControls()
            }
            // Order matters: Back closes the panel first, then hides the controls, and only then
            // exits.
            controlsVisible.value -> controlsVisible.value = false
            else -> leave(model, onExit)
        }
    }
    BackHandler(onBack = onBack)

    // Quitte automatiquement le lecteur à la fin de la lecture.
    LaunchedEffect(model.ended) {
        // This effect also runs once with ended false, so the check is needed.
        if (model.ended) leave(model, onExit)
    }

    // Masque les contrôles après un délai tant que la lecture roule sans que
    // le panneau de pistes ne soit ouvert. Toute interaction relance le timer.
    LaunchedEffect(lastInteraction.longValue, model.playing, showTracks.value, controlsVisible.value) {
        // Controls stay up while paused or while the tracks panel is open. Any change to a key
        // relaunches this effect, so the delay starts over.
        if (!controlsVisible.value || !model.playing || showTracks.value) return@LaunchedEffect
        delay(CONTROLS_TIMEOUT_MS)
        controlsVisible.value = false
    }

    // Garde toujours le focus quelque part pour qu'un appui télécommande le
    // réveille : la barre de contrôles si elle est visible, la racine sinon.
    LaunchedEffect(controlsVisible.value, showTracks.value, model.phase) {
        // This leaves focus alone while the tracks panel is open, so it is never pulled away from
        // the panel.
        if (model.phase is PlayerPhase.Failed || showTracks.value) return@LaunchedEffect
        if (controlsVisible.value) {
            // seekFocus is only attached while ControlsOverlay is composed, and requestFocus
            // throws if it is unattached. In that case focus falls back to the root.
            runCatching { seekFocus.requestFocus() }.onFailure {
                runCatching { rootFocus.requestFocus() }
            }
        } else {
            runCatching { rootFocus.requestFocus() }
        }
    }

    // Un appui alors que les contrôles sont masqués les réaffiche.
    val onKeyPreview = remember(model, onExit) {
        { event: KeyEvent ->
            when {
                // Key-ups, and every key while the panel is open, pass through so the panel
                // receives them.
                event.type != KeyEventType.KeyDown || showTracks.value -> false
                event.key == Key.MediaStop -> {
                    leave(model, onExit)
                    true
                }
                // When controls are hidden, the first press is consumed. It only reveals them and
                // triggers no other action.
                !controlsVisible.value -> {
                    showControls()
                    true
                }
                else -> {
                    // The key is not consumed so the controls handle it, but the hide timer still
                    // restarts.
                    lastInteraction.longValue = System.nanoTime()
                    false
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent(onKeyPreview)
            .focusRequester(rootFocus)
            .focusable(),
        contentAlignment = Alignment.TopStart,
    ) {
        // 1) La vidéo elle-même.
        model.player?.let { playback ->
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        useController = false // On superpose notre propre UI.
                        // Buffering is shown by our own "Chargement…" note instead.
                        setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                        resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
                        keepScreenOn = true
                        subtitleView?.apply {
                            setUserDefaultStyle()
                            setUserDefaultTextSize()
                        }
                    }
                },
                update = { view -> view.player = playback },
                onRelease = { view -> view.player = null },
            )
        }

        // 2) États « pas encore de vidéo » : préparation, tampon, erreur.
        when (val phase = model.phase) {
            PlayerPhase.Preparing -> CenterNote("Préparation de la lecture…", model.notice)
            is PlayerPhase.Failed -> FailureView(
                phase,
                onRetry = { model.retry() },
                onExit = { leave(model, onExit) },
            )
            PlayerPhase.Ready -> {
                if (model.buffering && model.player != null) {
                    CenterNote("Chargement…", null)
                }
            }
        }

        // 3) Barre de contrôles superposée et panneau des pistes.
        if (controlsVisible.value && model.phase == PlayerPhase.Ready) {
            ControlsOverlay(
                model,
                seekFocus,
                onShowPanel = { showTracks.value = true },
                onInteract = { lastInteraction.longValue = System.nanoTime() },
            )
        }
        if (showTracks.value) {
            TracksPanel(
                model = model,
                onClose = {
                    showTracks.value = false
                    showControls()
                },
            )
        }
    }
}
