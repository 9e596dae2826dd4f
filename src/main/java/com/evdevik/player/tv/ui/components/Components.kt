/*
 * Shared Compose building blocks for the TV screens: buttons, tags, poster cards and rows, a
 * fading backdrop, messages, a text field, the top navigation, chip rows, progress bars, a
 * text-style helper, a focus-ring modifier, list cards, headers and a modal dialog. Several pieces
 * are built from the others: posters use Badge, poster rows use Poster and RowTitle, chip rows and
 * CenteredMessage use EvdevikButton, and Message, PageHeader and EvdevikDialog take their styles
 * from vidaaText. screenPadding is the shared inset, so headers, row titles and first items line
 * up. Where a component must take focus on appearance, it remembers a FocusRequester and asks once
 * from a LaunchedEffect(Unit), with runCatching so a request that fails does nothing. TvTextField
 * alternates between a clickable shell and a live editor, and uses two remembered flags to decide
 * when to close the editor and where focus goes next.
 */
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
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusProperties
import androidx.compose.foundation.focusGroup
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import androidx.tv.material3.LocalContentColor
import androidx.compose.foundation.BorderStroke
import coil3.compose.AsyncImage
import com.evdevik.player.tv.R
import com.evdevik.player.tv.domain.Entry
import com.evdevik.player.tv.ui.theme.EvdevikColors
import com.evdevik.player.tv.ui.theme.rem

/**
 * Shared layout sizes. screenPadding is also the horizontal content padding of rows and nav, which
 * keeps titles and first items aligned.
 */
val screenPadding: Dp = 48.dp
/**
 * Default width of a Poster. The card keeps a 2:3 aspect ratio, so 140 dp wide gives an image 210
 * dp tall.
 */
val posterWidth: Dp = 140.dp
/**
 * Gap between neighbouring posters in a PosterRow.
 */
val PosterSpacing: Dp = 16.dp

/**
 * TV Material Button styled by kind and active. kind defaults from primary: true gives Primary and
 * false gives Glass, and an explicit kind overrides primary. A Track button scales by 1.02 on
 * focus and every other kind by 1.06. Disabled buttons use the surface and muted colours whatever
 * their kind.
 */
@Composable
fun EvdevikButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
    kind: ButtonKind = if (primary) ButtonKind.Primary else ButtonKind.Glass,
    active: Boolean = false,
    icon: EvdevikIcon? = null,
) {
    // An active button (the chosen chip or track, a set toggle) is drawn like a primary one.
    val accent = active || kind == ButtonKind.Primary
    // The focused colours replace the kind's own ones, so every focused button looks the same.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        scale = ButtonDefaults.scale(focusedScale = if (kind == ButtonKind.Track) 1.02f else 1.06f),
        colors = ButtonDefaults.colors(
            containerColor = when {
                // accent is tested first, so an active Chip or Track also gets the accent
                // container instead of its kind's one.
                accent -> EvdevikColors.accent
                // OnVideo buttons get a translucent light plate instead of an opaque surface.
                kind == ButtonKind.OnVideo -> Color(0x33FFFFFF)
                // An unfocused Track shows only its label, with no plate, until focus fills it
                // with the focus colour.
                kind == ButtonKind.Track -> Color.Transparent
                else -> EvdevikColors.surfaceHigh
            },
            contentColor = if (accent) EvdevikColors.onAccent else EvdevikColors.text,
            focusedContainerColor = EvdevikColors.focus,
            focusedContentColor = EvdevikColors.onFocus,
            disabledContainerColor = EvdevikColors.surface,
            disabledContentColor = EvdevikColors.muted,
        ),
        contentPadding = when (kind) {
            // Padding by kind. Primary, Glass and any kind not listed here fall to the else branch
            // at 18 by 8 dp.
            ButtonKind.Chip -> PaddingValues(horizontal = 14.dp, vertical = 6.dp)
            // Icon buttons have the narrowest horizontal padding, 10 dp.
            ButtonKind.Icon -> PaddingValues(horizontal = 10.dp, vertical = 8.dp)
            // OnVideo and Track share the roomiest padding, 22 by 10 dp.
            ButtonKind.OnVideo, ButtonKind.Track -> PaddingValues(horizontal = 22.dp, vertical = 10.dp)
            else -> PaddingValues(horizontal = 18.dp, vertical = 8.dp)
        },
    ) {
        // The icon takes the button's current content colour, so it turns dark with the label on focus.
        icon?.let { EvdevikIconView(it, LocalContentColor.current, 20.dp, Modifier.padding(end = 8.dp)) }
        // Kept to one line so the label cannot grow the button's height. A track's label starts at
        // the left of its full-width row.
        Text(text, modifier = if (kind == ButtonKind.Track) Modifier.weight(1f) else Modifier,
            style = MaterialTheme.typography.labelLarge, maxLines = 1)
    }
}

/** Small coloured tag; its [tone] colours the text and, faintly, the plate under it. */
@Composable
fun Badge(text: String, tone: Tone = Tone.Muted, modifier: Modifier = Modifier) {
    // An exhaustive when with no else: each Tone maps to exactly one theme colour, and a new Tone
    // value would have to be added here before this compiles.
    val color = when (tone) {
        Tone.Accent -> EvdevikColors.accent
        Tone.Glass -> EvdevikColors.text
        Tone.Muted -> EvdevikColors.muted
        Tone.Warning -> EvdevikColors.warning
        Tone.Success -> EvdevikColors.success
        Tone.Danger -> EvdevikColors.danger
    }
    // The caller's modifier is applied first, so any padding it passes sits outside the tinted
    // plate. The plate's own 7 by 2 dp padding sits inside it, around the text.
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
fun Poster(
    entry: Entry,
    image: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = posterWidth,
    progress: Float? = null,
    requestFocus: Boolean = false,
    onFocused: () -> Unit = {},
) {
    // Remembered so that the one-time focus request at the end targets the same Surface across
    // recompositions.
    val focusRequester = remember { FocusRequester() }
    // Mirrors the card's focus. Its only use is to brighten the caption under the card.
    var focused by remember { mutableStateOf(false) }

    // The column's width is fixed, and the card below fills it. For example, width 140 dp gives a
    // 210 dp tall card because of the 2:3 ratio.
    Column(
        modifier = modifier.width(width),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The Surface is the focus target and the click target. On focus it scales by 1.08 and
        // shows a 3 dp border in the focus colour with the same 10 dp corners.
        Surface(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .focusRequester(focusRequester)
                .onFocusChanged {
                    // Set on every change, including loss of focus, so the caption goes back to
                    // muted when focus leaves.
                    focused = it.isFocused
                    // Called only on gaining focus, never on losing it. PosterRow uses it to
                    // report which entry is focused.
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
            // Children are drawn in order: the image or title first, then the ribbon, then the
            // progress bar on top.
            Box(Modifier.fillMaxSize()) {
                // With no image URL, the entry title is shown in the middle of the plain card, up
                // to four lines.
                if (image != null) {
                    // Crop fills the whole 2:3 frame and cuts off whatever overflows it.
                    AsyncImage(
                        model = image,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Fallback artwork. Unlike the caption, this text has no ellipsis and is
                    // simply limited to four lines.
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
                    // The caller's dark background is drawn first, and Badge then draws its faint
                    // tone plate over the same area, so the tag stays legible over any image.
                    Badge(
                        "À télécharger",
                        tone = Tone.Warning,
                        modifier = Modifier.align(Alignment.TopStart).padding(6.dp)
                            .background(Color(0xCC05060A), RoundedCornerShape(6.dp)),
                    )
                }

                // Resume progress bar.
                if (progress != null && progress > 0f) {
                    // Nothing is drawn for a null, zero or negative progress. The dark track spans
                    // the full card width under the filled part. For example, 0.25 on a 140 dp
                    // card fills 35 dp.
                    Box(
                        Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .height(5.dp)
                            .background(Color(0x99000000)),
                    ) {
                        // The fill takes progress as a fraction of the track's width.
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

        // Caption under the card, on a single line with an ellipsis.
        Text(
            text = entry.title,
            modifier = Modifier.padding(top = 6.dp),
            color = if (focused) EvdevikColors.text else EvdevikColors.muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge,
        )
    }

    // The effect only enters composition while the flag is true. It asks once, when the flag
    // becomes true, and does not ask again while the flag stays true. A request on a detached
    // requester throws, and runCatching drops that.
    if (requestFocus) {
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
    // Titled row: a title, then a lazy horizontal list of posters whose progress and focus
    // restoration are looked up by entry id.
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The title's start inset equals the row's content padding, so it lines up with the first
        // poster.
        RowTitle(title, Modifier.padding(start = screenPadding, bottom = 8.dp))
        // focusRestorer sends focus re-entering the row back to the poster that last had it,
        // instead of whichever poster is nearest.
        LazyRow(
            modifier = Modifier.focusRestorer(),
            contentPadding = PaddingValues(horizontal = screenPadding, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(PosterSpacing),
        ) {
            // Items are keyed by entry id, so each poster keeps its remembered focus state when
            // the list changes. LazyRow requires keys to be unique, so duplicate ids are not
            // allowed.
            items(entries.size, key = { entries[it].id }) { i ->
                val entry = entries[i]
                // imageUrl is called only for a non-null posterPath, and may itself return null,
                // which gives the title placeholder. An id missing from progress gives null, so no
                // bar is drawn. Only the poster whose id equals restoreId asks for focus.
                Poster(
                    entry = entry,
                    image = entry.posterPath?.let(imageUrl),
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
    // Three layers stacked in order: the cropped image, then a horizontal fade, then a vertical
    // fade.
    Box(modifier) {
        // Without a URL, only the two fades are drawn over whatever lies behind.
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
        // Bottom fade: the top 45% stays clear, then it darkens to the page background at the
        // bottom edge, so the backdrop blends into the content below it.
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

/**
 * Full-area message, centred, with an optional primary action button. The button appears only when
 * both the action label and the callback are given.
 */
@Composable
fun CenteredMessage(
    message: String,
    modifier: Modifier = Modifier,
    action: String? = null,
    focusAction: Boolean = false,
    onAction: (() -> Unit)? = null,
) {
    // The column fills its parent and keeps the screen padding on all four sides.
    Column(
        modifier = modifier.fillMaxSize().padding(screenPadding),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Capped at 640 dp wide so that long messages wrap instead of running across the screen.
        Text(message, color = EvdevikColors.muted, style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.widthIn(max = 640.dp))
        if (action != null && onAction != null) {
            Spacer(Modifier.height(20.dp))
            // Remembered inside the if, so a requester exists only while the button is shown.
            val fr = remember { FocusRequester() }
            EvdevikButton(action, onAction, modifier = Modifier.focusRequester(fr), primary = true)
            // With focusAction, fires once, so the action button takes focus when the message first
            // appears and the remote has something to press. A failed request is ignored.
            if (focusAction) LaunchedEffect(Unit) { runCatching { fr.requestFocus() } }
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
    isPassword: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Done,
    onAction: () -> Unit = {},
    focusRequester: FocusRequester = remember { FocusRequester() },
) {
    // Chooses between the two states: false shows the clickable shell, true shows the inline
    // editor.
    var editing by remember { mutableStateOf(false) }
    // One-shot flag set when the editor is closed by Back or by a keyboard action. The shell's
    // effect reads it to take focus back and then clears it. It is not set when the editor closes
    // because focus moved away, so focus is not pulled back in that case.
    var exitEdit by remember { mutableStateOf(false) }
    // Requester for the editor only. The caller's focusRequester stays on the shell, so d-pad
    // chaining always targets the shell.
    val fr = remember { FocusRequester() }
    // The shell and the editor share the shape, so the outline keeps its corners when one replaces
    // the other.
    val shape = RoundedCornerShape(10.dp)

    // The bottom padding spaces fields stacked in a form.
    Column(modifier.padding(bottom = rem(1.5f)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The label sits above both states and does not change between them.
        Text(label, color = EvdevikColors.muted, style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(bottom = 6.dp))

        // Each switch of editing swaps the composed element, so the editor's remembered state is
        // created afresh every time it opens.
        if (editing) {
            // Inline live editor with an accent border.
            var reachedEditor by remember { mutableStateOf(false) }
            // Registered only while the editor is composed, so Back closes the editor without
            // reaching outer handlers. Outside edit mode, Back goes elsewhere.
            BackHandler { editing = false; exitEdit = true }
            // value and onValueChange come straight from the caller, so each keystroke updates the
            // caller's state and there is no separate commit step. Any IME action closes the
            // editor, flags the return of focus, and then calls onAction.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = EvdevikColors.text),
                visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                cursorBrush = SolidColor(EvdevikColors.text),
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = keyboard,
                    imeAction = imeAction,
                ),
                keyboardActions = KeyboardActions(onAny = {
                    editing = false; exitEdit = true; onAction()
                }),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(fr)
                    .onFocusChanged {
                        // reachedEditor is remembered inside the editing branch, so it starts
                        // false each time the editor opens and is set only once the editor is
                        // actually focused.
                        if (it.isFocused) reachedEditor = true
                        // Leave edit mode only after the editor actually took focus
                        // and then lost it.
                        else if (reachedEditor) editing = false
                    }
                    .background(EvdevikColors.surfaceHigh, shape)
                    .border(2.dp, EvdevikColors.accent, shape)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            )
            // Runs each time the editor opens. If the request fails, reachedEditor stays false,
            // and the editor then closes only through Back or a keyboard action.
            LaunchedEffect(Unit) { runCatching { fr.requestFocus() } }
        } else {
            // Shell: pressing OK opens the editor. The caller's requester is attached here, so
            // focus can be chained to this field from outside.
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
                // A single line with an ellipsis, so a long value cannot grow the shell.
                Text(
                    text = when {
                        // When the value is empty, the hint is shown in the muted colour instead
                        // of the value.
                        value.isEmpty() -> "Appuyez sur OK pour saisir"
                        // Masked with one bullet per character, capped at 24. A 30-character
                        // password shows 24 bullets, and a 5-character one shows 5.
                        isPassword -> "•".repeat(value.length.coerceAtMost(24))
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
                // Keyed on exitEdit. It runs when the shell returns with the flag set, then clears
                // the flag, which restarts the effect with false, and that run does nothing.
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
    // Fit keeps the artwork's aspect ratio within the given height.
    Image(
        painter = painterResource(R.drawable.evdevik_logo),
        contentDescription = "Evdevik",
        modifier = modifier.height(height),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Top navigation: logo followed by the tabs. Focus is restored within the row;
 * [initialFocusRequester] is attached to the current tab, which takes focus when the row is
 * first entered. [style]: opaque, fading over a banner, or veiled over scrolled content.
 */
@Composable
fun TopNav(
    current: Tab,
    onSelect: (Tab) -> Unit,
    modifier: Modifier = Modifier,
    initialFocusRequester: FocusRequester? = null,
    style: TopBarStyle = TopBarStyle.Solid,
) {
    // Background by style: opaque, a darkening fade from the top over a banner, or a nearly opaque
    // veil over scrolled content. The focusRestorer sends focus entering the row to the last
    // focused tab, or on first entry to initialFocusRequester. Without that requester, Default
    // leaves the choice to the focus system.
    Row(
        modifier = modifier.fillMaxWidth()
            .background(
                when (style) {
                    TopBarStyle.Solid -> SolidColor(EvdevikColors.background)
                    TopBarStyle.OverBanner -> Brush.verticalGradient(listOf(Color(0xB3000000), Color.Transparent))
                    TopBarStyle.Scrolled -> SolidColor(EvdevikColors.background.copy(alpha = 0.94f))
                },
            )
            .padding(horizontal = screenPadding, vertical = 10.dp)
            .focusRestorer(initialFocusRequester ?: FocusRequester.Default),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The logo is a plain image and cannot take focus, so the d-pad moves across the tabs
        // only.
        EvdevikLogo(height = 30.dp, modifier = Modifier.padding(end = 20.dp))
        // One tab per Tab entry, in declaration order.
        for (tab in Tab.entries) {
            val selected = tab == current
            // The requester is attached only to the selected tab, and only when one is provided.
            // onSelect is called even when the current tab is clicked.
            Surface(
                onClick = { onSelect(tab) },
                modifier = if (selected && initialFocusRequester != null) Modifier.focusRequester(initialFocusRequester) else Modifier,
                shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(20.dp)),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = if (selected) EvdevikColors.surfaceHigh else Color.Transparent,
                    contentColor = if (selected) EvdevikColors.text else EvdevikColors.muted,
                    focusedContainerColor = EvdevikColors.focus,
                    focusedContentColor = EvdevikColors.onFocus,
                ),
                scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
            ) {
                // The label takes the Surface's content colour: muted for unselected tabs and
                // onFocus when focused.
                Text(
                    text = tab.label,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                )
            }
        }
    }
}

/** Generic horizontal row of toggle chips; [padding] is its start and end padding. */
@Composable
fun <T> ChipRow(
    choices: List<T>,
    selected: T?,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    padding: Dp = screenPadding,
) {
    // focusRestorer returns focus to the last chip used. The default padding equals screenPadding,
    // so the first chip lines up with row titles.
    LazyRow(
        modifier = modifier.focusRestorer(),
        contentPadding = PaddingValues(horizontal = padding, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Items have no keys, so they are tracked by position. The chip equal to selected is drawn
        // as active; a null selected highlights none.
        items(choices.size) { i ->
            val choice = choices[i]
            // A click always calls onSelect, even on the chip that is already selected. Any
            // deselection is up to the caller.
            EvdevikButton(label(choice), { onSelect(choice) }, kind = ButtonKind.Chip, active = choice == selected)
        }
    }
}

/** Thin progress bar. */
@Composable
fun ProgressBar(fraction: Float, modifier: Modifier = Modifier, color: Color = EvdevikColors.accent) {
    // The track is 6 dp tall, and its 3 dp corners are half the height, so both ends are rounded.
    // The clip also rounds the fill inside it.
    Box(
        modifier
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(EvdevikColors.surfaceHigh),
    ) {
        // The fraction is clamped: 1.4 fills the whole track and -0.2 leaves it empty.
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(6.dp)
                .background(color),
        )
    }
}

/**
 * Text style from sizes in rem (1 rem = 8 sp, as [rem] is 8 dp): font [size], [line] height,
 * [weight], [color], [serif] for the headings' face and [letterSpacing].
 */
fun vidaaText(
    size: Float,
    line: Float = size * 1.35f,
    weight: FontWeight = FontWeight.Normal,
    color: Color = EvdevikColors.text,
    serif: Boolean = false,
    letterSpacing: TextUnit = TextUnit.Unspecified,
): TextStyle = TextStyle(
    color = color,
    fontSize = (size * 8).sp,
    lineHeight = (line * 8).sp,
    fontWeight = weight,
    fontFamily = if (serif) FontFamily.Serif else FontFamily.Default,
    letterSpacing = letterSpacing,
)

/**
 * While [focused], draws [rings] (width to colour) around the element, outside its bounds, the
 * first one touching it; [radius] is the element's corner radius.
 */
fun Modifier.focusRings(focused: Boolean, radius: Dp, vararg rings: Pair<Dp, Color>): Modifier =
    if (!focused) this else drawBehind {
        // Running total, in pixels, of the widths already drawn. Each ring starts where the
        // previous one ends. drawBehind does not clip, so the rings can extend outside the
        // element's bounds.
        var outset = 0f
        for ((width, color) in rings) {
            // Worked example at density 1 with rings of 2 dp then 3 dp: the first has mid 1 and
            // covers 0 to 2 px outside the edge, and the second has mid 3.5 and covers 2 to 5 px.
            val w = width.toPx()
            // The stroke is centred on its midline, half a width further out than the ring before.
            val mid = outset + w / 2
            // A negative topLeft and a size enlarged by twice mid push the stroke outward. Adding
            // mid to the radius keeps each ring concentric with the element's corners.
            drawRoundRect(
                color,
                topLeft = Offset(-mid, -mid),
                size = Size(size.width + 2 * mid, size.height + 2 * mid),
                cornerRadius = CornerRadius(radius.toPx() + mid),
                style = Stroke(w),
            )
            // Moves the start of the next ring past this ring's full width.
            outset += w
        }
    }

/**
 * Status or hint line coloured by its [tone]. A [centered] message stands alone: full width within
 * the screen padding, its text in the middle; otherwise it is bare text placed by the caller.
 */
@Composable
fun Message(
    text: String,
    modifier: Modifier = Modifier,
    tone: MessageTone = MessageTone.Muted,
    centered: Boolean = true,
) {
    // The style is 2 by 2.75 rem, which gives a 16 sp font on a 22 sp line. A centered message
    // gets the full width, the screen inset and 3 rem of vertical padding. A message that is not
    // centered uses the caller's modifier unchanged.
    Text(
        text,
        modifier = if (centered) modifier.fillMaxWidth().padding(horizontal = screenPadding, vertical = rem(3)) else modifier,
        color = when (tone) {
            // Tone picks the text colour. Unlike Badge, no plate is drawn.
            MessageTone.Muted -> EvdevikColors.muted
            MessageTone.Danger -> EvdevikColors.danger
            MessageTone.Warning -> EvdevikColors.warning
        },
        textAlign = if (centered) TextAlign.Center else null,
        style = vidaaText(2f, 2.75f),
    )
}

/**
 * Full-width clickable card of a list; [content] gets whether the card is focused. Focus lights the
 * card and rings it in white.
 */
@Composable
fun ListCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    background: Color = EvdevikColors.surface,
    contentPadding: PaddingValues = PaddingValues(horizontal = rem(2.25f), vertical = rem(1.5f)),
    content: @Composable (focused: Boolean) -> Unit,
) {
    // Mirrors the Surface's focus, so content can restyle itself when the card is focused.
    var focused by remember { mutableStateOf(false) }
    // rem(1.5f) gives 12 dp corners, shared by the card and its focus border.
    val shape = RoundedCornerShape(rem(1.5f))
    // fillMaxWidth comes after the caller's modifier, so the card always spans the width it is
    // given.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = background,
            contentColor = EvdevikColors.text,
            focusedContainerColor = EvdevikColors.surfaceHigh,
            focusedContentColor = EvdevikColors.text,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(2.dp, EvdevikColors.focus), shape = shape),
        ),
    ) {
        // The padding is inside the Surface, so the content scales with the card on focus.
        Box(Modifier.padding(contentPadding)) { content(focused) }
    }
}

/** Title of a full-screen page, with its optional description under it. */
@Composable
fun PageHeader(title: String, description: String? = null) {
    // The insets match screenPadding at the sides, with 4 rem (32 dp) above and 1 rem below.
    Column(Modifier.padding(start = screenPadding, top = rem(4), end = screenPadding, bottom = rem(1))) {
        // Serif semibold title at 32 sp on a 40 sp line, cut off with an ellipsis after two lines.
        Text(title, style = vidaaText(4f, 5f, FontWeight.SemiBold, serif = true), maxLines = 2, overflow = TextOverflow.Ellipsis)
        description?.let {
            // The description is shown only when given, muted, and capped at rem(100), which is
            // 800 dp wide.
            Text(it, Modifier.padding(top = rem(1)).widthIn(max = rem(100)), style = vidaaText(2f, 2.75f, color = EvdevikColors.muted))
        }
    }
}

/** Title of a row or of a section. */
@Composable
fun RowTitle(title: String, modifier: Modifier = Modifier) {
    // Uses the theme's titleLarge rather than vidaaText. PosterRow indents it through its
    // modifier.
    Text(title, modifier = modifier, color = EvdevikColors.text, style = MaterialTheme.typography.titleLarge)
}

/**
 * Modal dialog drawn over the whole screen: [title], optional [message] and a row of [actions]; the
 * first action takes focus, focus stays inside, and Back runs [onDismiss].
 */
@Composable
fun EvdevikDialog(
    title: String,
    message: String? = null,
    actions: List<DialogAction>,
    onDismiss: () -> Unit,
) {
    // Attached only to the action at index 0. If actions is empty, nothing holds the requester,
    // the request at the end throws, and runCatching swallows the error.
    val first = remember { FocusRequester() }
    // 2 rem, that is 16 dp corners, shared by the panel's background and its border.
    val shape = RoundedCornerShape(rem(2))
    // Active while the dialog is composed. It is registered after the screen's own handlers, so it
    // takes Back first.
    BackHandler(onBack = onDismiss)
    // The scrim covers the whole screen, and the panel is centred on it.
    Box(Modifier.fillMaxSize().background(Color(0xCC000000)), contentAlignment = Alignment.Center) {
        // cancelFocusChange on exit keeps d-pad moves from leaving the group, so focus cannot move
        // from the dialog to the screen behind it.
        Column(
            Modifier
                .widthIn(max = rem(80))
                .background(EvdevikColors.surface2, shape)
                .border(1.dp, EvdevikColors.line, shape)
                .padding(rem(4))
                .focusProperties { onExit = { cancelFocusChange() } }
                .focusGroup(),
        ) {
            // Semibold title at 24 sp on a 30 sp line.
            Text(title, style = vidaaText(3f, 3.75f, FontWeight.SemiBold))
            // The message is drawn only when given, 1.5 rem below the title, at 16 sp on a 22 sp
            // line.
            message?.let {
                Text(it, Modifier.padding(top = rem(1.5f)), style = vidaaText(2f, 2.75f, color = EvdevikColors.text2))
            }
            // The actions sit 3 rem below the text, with 1.25 rem (10 dp) between buttons.
            Row(Modifier.padding(top = rem(3)), horizontalArrangement = Arrangement.spacedBy(rem(1.25f))) {
                // Buttons appear in list order, and only the first gets the focus requester.
                actions.forEachIndexed { i, action ->
                    // A destructive action is red, a primary one accent; focus turns any of them white.
                    Button(
                        onClick = action.run,
                        modifier = if (i == 0) Modifier.focusRequester(first) else Modifier,
                        scale = ButtonDefaults.scale(focusedScale = 1.06f),
                        colors = ButtonDefaults.colors(
                            containerColor = when {
                                // destructive is checked first, so an action that is both
                                // destructive and primary is drawn red.
                                action.destructive -> EvdevikColors.danger
                                action.primary -> EvdevikColors.accent
                                else -> EvdevikColors.surfaceHigh
                            },
                            contentColor = if (action.destructive || action.primary) EvdevikColors.onAccent else EvdevikColors.text,
                            focusedContainerColor = EvdevikColors.focus,
                            focusedContentColor = EvdevikColors.onFocus,
                            disabledContainerColor = EvdevikColors.surface,
                            disabledContentColor = EvdevikColors.muted,
                        ),
                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
                    ) {
                        // One line only, so a long label cannot make one button taller than the
                        // others.
                        Text(action.label, style = MaterialTheme.typography.labelLarge, maxLines = 1)
                    }
                }
            }
        }
    }
    // Keyed on Unit: the first action takes focus once, when the dialog appears.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
}
