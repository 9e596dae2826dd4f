/*
 * Renders full-screen TV playback. A PlayerViewModel, keyed on the media id and the start
 * position, owns the player, and this screen layers several things over it: the video surface, a
 * status note or failure view, an auto-hiding controls overlay and a track-selection panel. Three
 * pieces of local state drive the overlay: controls visibility, panel visibility and a
 * last-interaction timestamp whose every change restarts the hide timer. Keys are previewed at the
 * root box, and the shown exit paths call close() on the model before onExit. Lifecycle start and
 * stop are forwarded to the model.
 */
package com.evdevik.player.tv.player

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import com.evdevik.player.tv.domain.Catalog
import com.evdevik.player.tv.ui.components.ButtonKind
import com.evdevik.player.tv.ui.components.EvdevikButton
import com.evdevik.player.tv.ui.components.focusRings
import com.evdevik.player.tv.ui.components.screenPadding
import com.evdevik.player.tv.ui.components.vidaaText
import com.evdevik.player.tv.ui.container
import com.evdevik.player.tv.ui.theme.EvdevikColors
import com.evdevik.player.tv.ui.theme.rem
import kotlinx.coroutines.delay

/** Durée d'inactivité avant de masquer automatiquement les contrôles. */
private const val CONTROLS_TIMEOUT_MS = 5_000L

/**
 * mediaId and startMs together form the view model key, so reopening with either value changed
 * yields a separate PlayerViewModel instead of the stored one.
 */
@Composable
fun PlayerScreen(
    mediaId: Long,
    title: String,
    startMs: Long,
    onExit: () -> Unit,
) {
    // The application context is passed to the view model rather than the activity context; the
    // cast assumes the app's context is an Application.
    val context = LocalContext.current.applicationContext as Application
    // Example key: media 42 started at 0 ms gives player-42-0, and a second launch with the same
    // pair reuses that stored instance.
    val restartSignature = "player-$mediaId-$startMs"
    val container = container()

    // The factory runs only when no view model exists yet for this key, so later recompositions
    // get the stored instance and ignore the freshly captured arguments.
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
    // While showTracks is true, the key preview lets events through untouched, the hide timer
    // stands down and the focus effect below does nothing.
    val showTracks = remember { mutableStateOf(false) }
    // Holds System.nanoTime() of the latest interaction, 0 before any; the value itself is only
    // used as an effect key.
    val lastInteraction = remember { mutableLongStateOf(0L) }

    // rootFocus sits on the outer box so key events still arrive while the overlay is hidden;
    // seekFocus is attached to the seek bar inside ControlsOverlay.
    val rootFocus = remember { FocusRequester() }
    val seekFocus = remember { FocusRequester() }

    // This handler and the panel's own handler both close the panel and re-show the controls, so
    // Back behaves the same whichever one receives it.
    BackHandler { handleBack(model, showTracks, controlsVisible, lastInteraction, onExit) }

    // Quitte automatiquement le lecteur à la fin de la lecture.
    LaunchedEffect(model.ended) {
        // Keyed on ended, this runs on first composition and each time the flag changes; leave
        // closes the model before calling onExit.
        if (model.ended) model.leave(onExit)
    }

    // Masque les contrôles après un délai tant que la lecture roule sans que
    // le panneau de pistes ne soit ouvert. Toute interaction relance le timer.
    LaunchedEffect(lastInteraction.longValue, model.playing, showTracks.value, controlsVisible.value) {
        // Nothing is hidden when the controls are already hidden, while paused, or while the panel
        // is open, so the controls then stay up with no time limit.
        if (!controlsVisible.value || !model.playing || showTracks.value) return@LaunchedEffect
        // A change to any of the four keys cancels this coroutine mid-delay, so a key press 4.9 s
        // after the previous one starts a new full 5 s wait.
        delay(CONTROLS_TIMEOUT_MS)
        controlsVisible.value = false
    }

    // Garde toujours le focus quelque part pour qu'un appui télécommande le
    // réveille : la barre de contrôles si elle est visible, la racine sinon.
    LaunchedEffect(controlsVisible.value, showTracks.value, model.phase) {
        // On failure FailureView focuses its own first button, and the panel focuses its first
        // entry, so this effect leaves focus alone in both cases.
        if (model.phase is PlayerPhase.Failed || showTracks.value) return@LaunchedEffect
        if (controlsVisible.value) {
            // requestFocus throws if the requester is not attached yet, such as before the overlay
            // has been laid out; the failure falls back to the root box.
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
                // Only key-down events are considered, and with the panel open every key goes on
                // to the panel's items.
                event.type != KeyEventType.KeyDown || showTracks.value -> false
                // MediaStop exits whatever the overlay state.
                event.key == Key.MediaStop -> {
                    model.leave(onExit)
                    true
                }
                // Consuming this press means the first key only wakes the overlay; it does not
                // also seek or toggle playback.
                !controlsVisible.value -> {
                    show(controlsVisible, lastInteraction)
                    true
                }
                else -> {
                    // With the controls visible the key goes on to the focused control, and the
                    // new timestamp restarts the hide timer.
                    lastInteraction.longValue = System.nanoTime()
                    false
                }
            }
        }
    }

    // The preview handler on this root box sees keys before any child, which is what lets it
    // swallow the wake-up press.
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
                        // Buffering is reported by the Chargement note below instead of the view's
                        // own spinner.
                        setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        // Keeps the display awake while this view is attached.
                        keepScreenOn = true
                        subtitleView?.apply {
                            // Subtitles follow the user's system caption style and text size.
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
            // When notice is non-null it appears in warning colour under the preparing message.
            PlayerPhase.Preparing -> CenterNote("Préparation de la lecture…", model.notice)
            is PlayerPhase.Failed -> FailureView(
                phase,
                onRetry = { model.retry() },
                onBack = { model.leave(onExit) },
            )
            // In Ready the loading note shows only while buffering with a player present; the
            // video itself is drawn by the view above.
            PlayerPhase.Ready -> {
                if (model.buffering && model.player != null) {
                    CenterNote("Chargement…", null)
                }
            }
        }

        // 3) Barre de contrôles superposée et panneau des pistes.
        if (controlsVisible.value && model.phase == PlayerPhase.Ready) {
            // Drawn only in Ready; in Preparing or Failed controlsVisible may still be true, but
            // no controls appear.
            ControlsOverlay(
                model,
                seekFocus,
                onTracks = { showTracks.value = true },
                onInteraction = { lastInteraction.longValue = System.nanoTime() },
            )
        }
        // The panel draws above the controls, which remain behind it when they were visible; the
        // hide timer is paused while it is open.
        if (showTracks.value) {
            TracksPanel(
                model = model,
                onClose = {
                    showTracks.value = false
                    show(controlsVisible, lastInteraction)
                },
            )
        }
    }
}

/**
 * Exits from this screen go through here so that the model is closed before onExit navigates away.
 */
private fun PlayerViewModel.leave(onExit: () -> Unit) {
    close()
    onExit()
}

/** Reveal the controls and record the time of this interaction. */
private fun show(controls: MutableState<Boolean>, interaction: MutableLongState) {
    controls.value = true
    // nanoTime is monotonic, so wall-clock changes do not affect elapsed-time checks.
    // The timestamp only serves as an effect key. Each new value cancels and restarts the
    // auto-hide timer.
    interaction.longValue = System.nanoTime()
}

/** Back press: close the panel, else hide the controls while playing, else leave the player. */
private fun handleBack(
    model: PlayerViewModel, panel: MutableState<Boolean>, controls: MutableState<Boolean>,
    interaction: MutableLongState, onExit: () -> Unit,
) {
    when {
        // Closing the panel also shows the controls and restarts the hide timer, the same as the
        // panel's own onClose.
        panel.value -> {
            panel.value = false
            show(controls, interaction)
        }
        // Order matters: Back closes the panel first, then hides the controls, and only then
        // exits.
        // Controls are hidden only while ready and playing; when paused, not ready, or with the
        // controls already hidden, Back leaves the player.
        controls.value && model.phase == PlayerPhase.Ready && model.playing ->
            controls.value = false
        else -> model.leave(onExit)
    }
}

/**
 * Centred status message; a non-null detail adds a smaller warning-coloured line beneath it.
 */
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

// Failure overlay: shows the failure message with an optional retry button and a back
// button; the first button gets the focus.
@Composable
private fun FailureView(
    phase: PlayerPhase.Failed,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    // Attached to whichever button comes first, Réessayer when canRetry and otherwise Retour, so
    // exactly one button holds it.
    val firstFocus = remember { FocusRequester() }
    // The translucent black scrim keeps the message readable over whatever frame is behind it.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xCC000000))) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = screenPadding, top = rem(20), end = screenPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // widthIn caps the width so a long message wraps instead of spanning the screen.
            Text(
                text = phase.message,
                modifier = Modifier.padding(bottom = rem(2.5f)).widthIn(max = rem(100)),
                style = vidaaText(2.5f, 3.5f),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(rem(1.25f)),
                verticalAlignment = Alignment.Top,
            ) {
                // Retry is offered only when the failure says it can be retried.
                if (phase.canRetry) {
                    EvdevikButton("Réessayer", onClick = onRetry, modifier = Modifier.focusRequester(firstFocus), true)
                }
                EvdevikButton(
                    "Retour",
                    onClick = onBack,
                    modifier = if (phase.canRetry) Modifier else Modifier.focusRequester(firstFocus),
                )
            }
        }
    }
    // Keyed on phase, so each new Failed value, for instance after another failed retry, refocuses
    // the first button; runCatching absorbs a request made before the button is attached.
    LaunchedEffect(phase) { runCatching { firstFocus.requestFocus() } }
}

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
            // The end padding reserves room for the resolution badge aligned top-end in the same
            // box, so a long title is ellipsised before it reaches the badge.
            Column(modifier = Modifier.padding(end = rem(16))) {
                Text(
                    text = model.title,
                    style = vidaaText(
                        size = 3.25f,
                        line = 4f,
                        weight = FontWeight.SemiBold,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                model.notice?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(top = rem(0.5f)),
                        style = vidaaText(
                            size = 1.875f,
                            line = 2.5f,
                            color = EvdevikColors.warning,
                        ),
                    )
                }
            }

            // The badge appears only while the model reports a decoded resolution.
            model.decodedResolution?.let {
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
                        size = 1.625f,
                        line = 2.25f,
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
            // The seek bar receives the focus that PlayerScreen requests whenever the overlay
            // becomes visible.
            SeekBar(model, seekRequester, onInteraction)
            Row(
                modifier = Modifier.padding(top = rem(2)),
                horizontalArrangement = Arrangement.spacedBy(rem(1.25f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each playback button calls onInteraction after acting, so using them keeps the
                // overlay up; the label follows model.playing.
                EvdevikButton(
                    text = if (model.playing) "❚❚  Pause" else "▶  Lecture",
                    onClick = remember(model, onInteraction) {
                        {
                            model.togglePlay()
                            onInteraction()
                        }
                    },
                    kind = ButtonKind.OnVideo,
                )
                // The buttons step back 10 s and forward 30 s, while the seek bar's arrow keys
                // step 10 s either way.
                EvdevikButton(
                    text = "−10 s",
                    onClick = remember(model, onInteraction) {
                        {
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
                            model.seekBy(30.0)
                            onInteraction()
                        }
                    },
                    kind = ButtonKind.OnVideo,
                )
                // Opening the panel does not call onInteraction; setting showTracks already pauses
                // the hide timer.
                EvdevikButton(
                    text = "Audio et sous-titres",
                    onClick = onTracks,
                    kind = ButtonKind.OnVideo,
                )
            }
        }
    }
}

/**
 * Focusable progress bar: left and right seek by 10 s, centre or Enter toggles playback, and the
 * accent fill shows the played fraction.
 */
@Composable
private fun SeekBar(
    model: PlayerViewModel,
    requester: FocusRequester,
    onInteraction: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val duration = model.durationSeconds
    // The fraction is 0 when the duration is unknown or not positive, and is clamped into 0..1;
    // for example 90 s played of 360 s gives 0.25.
    val fraction = if (duration != null && duration > 0)
        (model.positionSeconds / duration).toFloat().coerceIn(0f, 1f) else 0f

    Column {
        // Track container; the visible bar grows from 1 rem to 1.75 rem on focus (both rounded).
        Box(
            modifier = Modifier.fillMaxWidth().height(rem(1.75f)),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Focus is tracked locally so the bar can grow and draw its ring; the corner radius is
            // half the height, so the ends stay fully rounded at either size.
            val barHeight = if (focused) rem(1.75f) else rem(1f)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(barHeight)
                    .focusRequester(requester)
                    .onFocusChanged { focused = it.isFocused }
                    .onKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                        // Unhandled keys return false, so other keys such as up and down remain
                        // available for focus movement.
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
                // The accent fill sits inside the clipped track and takes the played fraction of
                // its width.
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
            // The left label shows the elapsed time.
            Text(
                text = Catalog.formatClock(model.positionSeconds),
                style = vidaaText(size = 1.875f, line = 2.5f),
            )
            // Remaining time with a minus sign, floored at 0 so a position past the end never
            // shows negative, and empty when the duration is unknown; 3600 s total with 600 s
            // played formats 3000 s.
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

/**
 * Side panel listing audio tracks, a Désactivés subtitle entry and the subtitle tracks; choosing
 * an entry hands it to the model and then calls onClose.
 */
@Composable
private fun TracksPanel(model: PlayerViewModel, onClose: () -> Unit) {
    // Attached to the first audio track, or to the Désactivés entry when there are no audio
    // tracks, so exactly one item holds it.
    val first = remember { FocusRequester() }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .width(rem(65))
                .background(Color(0xF7010318)),
            contentPadding = PaddingValues(start = rem(3.5f), top = rem(2), end = rem(3.5f), bottom = rem(2.5f)),
            verticalArrangement = Arrangement.spacedBy(rem(0.75f)),
        ) {
            item {
                PanelTitle("Audio")
            }
            // With no audio tracks, a placeholder entry is shown as selected and does nothing when
            // clicked.
            if (model.audioTracks.isEmpty()) item { TrackItem("Audio par défaut", true, onClick = {}) }
            // The a and s key prefixes keep audio and subtitle entries that share an index from
            // colliding in the LazyColumn.
            items(model.audioTracks, key = { "a" + it.index }) { track ->
                // The first audio track takes the initial focus
                TrackItem(
                    TrackLabels.audio(track.language, track.title, track.codec, track.channels),
                    model.selectedAudio == track.index,
                    if (track == model.audioTracks.first()) Modifier.focusRequester(first) else Modifier,
                ) {
                    // The model applies the choice, and the panel closes straight away, which also
                    // re-shows the controls.
                    model.selectAudio(track)
                    onClose()
                }
            }
            item {
                PanelTitle("Sous-titres")
            }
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
            // Subtitle entries never take the initial focus.
            items(model.subtitleTracks, key = { "s" + it.index }) { track ->
                TrackItem(
                    TrackLabels.subtitle(track.language, track.title, track.forced, track.text),
                    model.selectedSubtitle == track.index,
                    Modifier,
                ) {
                    model.selectSubtitle(track)
                    onClose()
                }
            }
            // The delivery label closes the list as an informational footer.
            item {
                Text(
                    text = model.deliveryLabel,
                    modifier = Modifier.padding(top = rem(1)),
                    style = vidaaText(size = 1.625f, line = 2.25f, color = EvdevikColors.muted),
                )
            }
        }
    }
    // Move focus into the panel once it is shown
    LaunchedEffect(Unit) {
        // Runs once each time the panel enters composition; runCatching stops a request for a
        // not-yet-attached item from throwing.
        runCatching { first.requestFocus() }
    }
    // Back while the panel is shown closes it through onClose, the same outcome as the panel
    // branch of handleBack.
    BackHandler(onBack = onClose)
}

/**
 * Section heading in the panel; its small bottom padding plus the list spacing separates it from
 * its entries.
 */
@Composable
private fun PanelTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = rem(1.5f), bottom = rem(.25f)),
        style = vidaaText(2.5f, 3.25f, FontWeight.SemiBold, color = EvdevikColors.text),
    )
}

/**
 * The caller's modifier, which may carry the initial focus requester, is kept, and fillMaxWidth is
 * added after it.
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
        text = if (selected) "✓  $label" else label,
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        kind = ButtonKind.Track,
        active = selected,
    )
}
