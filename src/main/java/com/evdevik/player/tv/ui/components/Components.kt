package com.evdevik.player.tv.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import androidx.compose.foundation.BorderStroke
import coil3.compose.AsyncImage
import com.evdevik.player.tv.R
import com.evdevik.player.tv.domain.Entry
import com.evdevik.player.tv.ui.theme.EvdevikColors

/**
 * Shared layout sizes. ScreenPadding is also the horizontal content padding of rows and nav, which
 * keeps titles and first items aligned.
 */
val ScreenPadding: Dp = 48.dp
val PosterWidth: Dp = 140.dp
val PosterSpacing: Dp = 16.dp

@Composable
fun EvdevikButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
) {
    // The focused colours replace the primary and secondary ones, so every focused button looks
    // the same.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        scale = ButtonDefaults.scale(focusedScale = 1.06f),
        colors = ButtonDefaults.colors(
            containerColor = if (primary) EvdevikColors.accent else EvdevikColors.surfaceHigh,
            contentColor = if (primary) Color(0xFF0B0E1A) else EvdevikColors.text,
            focusedContainerColor = EvdevikColors.focus,
            focusedContentColor = Color(0xFF05060A),
            disabledContainerColor = EvdevikColors.surface,
            disabledContentColor = EvdevikColors.muted,
        ),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
    ) {
        // Kept to one line so the label cannot grow the button's height.
        Text(text, style = MaterialTheme.typography.labelLarge, maxLines = 1)
    }
}

/** Small coloured tag. */
@Composable
fun Badge(text: String, color: Color = EvdevikColors.muted, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier
            .background(color.copy(alpha = 0.16f), RoundedCornerShape(6.dp))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        color = color,
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Poster card with a fixed width. [progress] draws a resume bar
 * at the bottom; [requestFocus] requests focus once.
 */
@Composable
fun PosterCard(
    entry: Entry,
    imageUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = PosterWidth,
    progress: Float? = null,
    requestFocus: Boolean = false,
    onFocused: () -> Unit = {},
) {
    val focusRequester = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }

    Column(
        modifier = modifier.width(width),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Surface(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .focusRequester(focusRequester)
                .onFocusChanged {
                    // focused only sets the colour of the caption under the poster.
                    focused = it.isFocused
                    if (it.isFocused) onFocused()
                },
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = EvdevikColors.surface,
                focusedContainerColor = EvdevikColors.surfaceHigh,
            ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.08f),
            border = ClickableSurfaceDefaults.border(
                focusedBorder = Border(
                    border = BorderStroke(3.dp, EvdevikColors.focus),
                    shape = RoundedCornerShape(10.dp),
                ),
            ),
        ) {
            Box(Modifier.fillMaxSize()) {
                // With no image URL, the title is drawn in the middle of the poster instead.
                if (imageUrl != null) {
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(
                        entry.title,
                        modifier = Modifier.align(Alignment.Center).padding(12.dp),
                        color = EvdevikColors.text,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 4,
                    )
                }

                // "À télécharger" ribbon for entries not available locally.
                if (!entry.localAvailable) {
                    // The caller's modifier is applied before Badge's own, so padding offsets the
                    // tag 6dp from the corner. The dark plate sits under Badge's 16% tint so the
                    // tag stays readable over artwork.
                    Badge(
                        "À télécharger",
                        color = EvdevikColors.warning,
                        modifier = Modifier.align(Alignment.TopStart).padding(6.dp)
                            .background(Color(0xCC05060A), RoundedCornerShape(6.dp)),
                    )
                }

                // Resume progress bar.
                if (progress != null && progress > 0f) {
                    Box(
                        Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .height(5.dp)
                            .background(Color(0x99000000)),
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth(progress)
                                .height(5.dp)
                                .background(EvdevikColors.accent),
                        )
                    }
                }
            }
        }

        Text(
            text = entry.title,
            modifier = Modifier.padding(top = 6.dp),
            color = if (focused) EvdevikColors.text else EvdevikColors.muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge,
        )
    }

    if (requestFocus) {
        // Keyed on Unit, so it fires only on this card's first composition, not each time
        // restoreId matches again. A failed request is swallowed by runCatching.
        LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    }
}

/** Titled horizontal row of posters. */
@Composable
fun PosterRow(
    title: String,
    entries: List<Entry>,
    imageUrl: (String) -> String?,
    onClick: (Entry) -> Unit,
    modifier: Modifier = Modifier,
    progress: Map<Long, Float> = emptyMap(),
    restoreId: Long? = null,
    onFocused: (Entry) -> Unit = {},
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            title,
            modifier = Modifier.padding(start = ScreenPadding, bottom = 8.dp),
            color = EvdevikColors.text,
            style = MaterialTheme.typography.titleLarge,
        )
        // Returning focus into the row goes back to the previously focused poster instead of the
        // first one.
        LazyRow(
            modifier = Modifier.focusRestorer(),
            contentPadding = PaddingValues(horizontal = ScreenPadding, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(PosterSpacing),
        ) {
            // Keys come from entry ids, so the ids in one list must be unique; LazyRow rejects
            // duplicate keys. The keys also keep item state with the same entry when the list is
            // reordered.
            items(entries.size, key = { entries[it].id }) { i ->
                val entry = entries[i]
                PosterCard(
                    entry = entry,
                    imageUrl = imageUrl(entry.posterUrl),
                    onClick = { onClick(entry) },
                    progress = progress[entry.id],
                    requestFocus = restoreId != null && entry.id == restoreId,
                    onFocused = { onFocused(entry) },
                )
            }
        }
    }
}

/** Wide fading poster used behind the detail page. */
@Composable
fun Backdrop(imageUrl: String?, modifier: Modifier = Modifier) {
    Box(modifier) {
        if (imageUrl != null) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Left-to-right fade.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0f to EvdevikColors.background,
                        0.55f to EvdevikColors.background.copy(alpha = 0.55f),
                        1f to Color.Transparent,
                    ),
                ),
        )
        // The top 45% of the image is untouched; below that it fades into the page background at
        // the bottom edge.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0.45f to Color.Transparent,
                        1f to EvdevikColors.background,
                    ),
                ),
        )
    }
}

@Composable
fun CenteredMessage(
    message: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(ScreenPadding),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = EvdevikColors.muted, style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.widthIn(max = 640.dp))
        // The button appears only when both a label and a handler are given.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(20.dp))
            val fr = remember { FocusRequester() }
            EvdevikButton(actionLabel, onAction, modifier = Modifier.focusRequester(fr), primary = true)
            // Fires once, so the action button takes focus when the message first appears and the
            // remote has something to press. A failed request is ignored.
            LaunchedEffect(Unit) { runCatching { fr.requestFocus() } }
        }
    }
}

/**
 * Bordered TV text field: a focusable shell with an always-visible outline
 * (stronger when focused) that switches to an inline editor on OK and shows the
 * value (or a hint). Pass an external [focusRequester] to chain focus with the d-pad.
 */
@Composable
fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Done,
    onImeAction: () -> Unit = {},
    focusRequester: FocusRequester = remember { FocusRequester() },
) {
    var editing by remember { mutableStateOf(false) }
    // Set only by Back and IME actions. It tells the shell to take focus back once it is composed
    // again; losing focus some other way leaves it false.
    var exitEdit by remember { mutableStateOf(false) }
    // Internal requester for the inline editor. The caller's focusRequester stays attached to the
    // shell, so d-pad focus chains keep pointing at the shell in both modes.
    val fr = remember { FocusRequester() }
    val shape = RoundedCornerShape(10.dp)

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = EvdevikColors.muted, style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(bottom = 6.dp))

        if (editing) {
            // Inline live editor with an accent border.
            var reachedEditor by remember { mutableStateOf(false) }
            // Registered only while editing, so Back closes the editor instead of reaching outer
            // back handlers.
            BackHandler { editing = false; exitEdit = true }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = EvdevikColors.text),
                visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
                cursorBrush = SolidColor(EvdevikColors.text),
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = keyboardType,
                    imeAction = imeAction,
                ),
                keyboardActions = KeyboardActions(onAny = {
                    editing = false; exitEdit = true; onImeAction()
                }),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(fr)
                    .onFocusChanged {
                        // onFocusChanged also reports the initial unfocused state as soon as the
                        // editor is attached, before the requestFocus below has run. Without the
                        // reachedEditor guard, that first report would close the editor at once.
                        if (it.isFocused) reachedEditor = true
                        // Leave edit mode only after the editor actually took focus
                        // and then lost it.
                        else if (reachedEditor) editing = false
                    }
                    .background(EvdevikColors.surfaceHigh, shape)
                    .border(2.dp, EvdevikColors.accent, shape)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            )
            LaunchedEffect(Unit) { runCatching { fr.requestFocus() } }
        } else {
            Surface(
                onClick = { editing = true },
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                shape = ClickableSurfaceDefaults.shape(shape),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = EvdevikColors.surface,
                    focusedContainerColor = EvdevikColors.surfaceHigh,
                ),
                scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
                border = ClickableSurfaceDefaults.border(
                    border = Border(BorderStroke(1.dp, EvdevikColors.surfaceHigh), shape = shape),
                    focusedBorder = Border(BorderStroke(2.dp, EvdevikColors.focus), shape = shape),
                ),
            ) {
                Text(
                    text = when {
                        // An empty value shows a hint instead, so an empty password field shows no
                        // dots.
                        value.isEmpty() -> "Appuyez sur OK pour saisir"
                        // Shows at most 24 dots: a 30-character password shows 24, a 5-character
                        // one shows 5.
                        password -> "•".repeat(value.length.coerceAtMost(24))
                        else -> value
                    },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    color = if (value.isEmpty()) EvdevikColors.muted else EvdevikColors.text,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Returned from the editor: give focus back to the field shell.
            LaunchedEffect(exitEdit) {
                if (exitEdit) {
                    runCatching { focusRequester.requestFocus() }
                    exitEdit = false
                }
            }
        }
    }
}

/** Evdevik brand logo. */
@Composable
fun EvdevikLogo(height: Dp, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.evdevik_logo),
        contentDescription = "Evdevik",
        modifier = modifier.height(height),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Top navigation: logo followed by the tabs. Focus is restored within the row;
 * [currentRequester] is attached to the current tab.
 */
@Composable
fun TopNav(
    current: Tab,
    onSelect: (Tab) -> Unit,
    modifier: Modifier = Modifier,
    currentRequester: FocusRequester? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = ScreenPadding, vertical = 10.dp)
            .focusRestorer(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        EvdevikLogo(height = 30.dp, modifier = Modifier.padding(end = 20.dp))
        for (tab in Tab.entries) {
            val selected = tab == current
            Surface(
                onClick = { onSelect(tab) },
                modifier = if (selected && currentRequester != null) Modifier.focusRequester(currentRequester) else Modifier,
                shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(20.dp)),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = if (selected) EvdevikColors.surfaceHigh else Color.Transparent,
                    contentColor = if (selected) EvdevikColors.text else EvdevikColors.muted,
                    focusedContainerColor = EvdevikColors.focus,
                    focusedContentColor = Color(0xFF05060A),
                ),
                scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
            ) {
                Text(
                    text = tab.label,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                )
            }
        }
    }
}

/** Generic horizontal row of toggle chips. */
@Composable
fun <T> ChoiceRow(
    choices: List<T>,
    selected: T?,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyRow(
        modifier = modifier.focusRestorer(),
        contentPadding = PaddingValues(horizontal = ScreenPadding),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Items have no keys, so they are tracked by position. The chip equal to selected is drawn
        // as primary; a null selected highlights none.
        items(choices.size) { i ->
            val choice = choices[i]
            EvdevikButton(label(choice), { onSelect(choice) }, primary = choice == selected)
        }
    }
}

/** Thin progress bar. */
@Composable
fun ProgressBar(fraction: Float, modifier: Modifier = Modifier, color: Color = EvdevikColors.accent) {
    Box(
        modifier
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(EvdevikColors.surfaceHigh),
    ) {
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(6.dp)
                .background(color),
        )
    }
}
