// Stands in for androidx.tv:tv-material's clickable Surface and ClickableSurfaceDefaults
// (androidx.tv.material3), which Maven Central does not serve: only the members this app calls,
// built on androidx.compose.foundation and androidx.compose.material3. As on a TV, the surface is
// focusable whatever the input mode, its focus switches its colours, scale and border, and a
// click, a tap or the remote's OK (DPAD center, Enter) runs onClick.
package androidx.tv.material3

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

class ClickableSurfaceShape internal constructor(internal val shape: Shape)

class ClickableSurfaceColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
    internal val focusedContainerColor: Color,
    internal val focusedContentColor: Color,
)

class ClickableSurfaceScale internal constructor(internal val focusedScale: Float)

/**
 * Here the borders are nullable, and only focused and unfocused borders exist. tv-material's
 * ClickableSurfaceBorder holds non-null Border values, using Border.None for no border, and also
 * has pressed and disabled borders.
 */
class ClickableSurfaceBorder internal constructor(internal val border: Border?, internal val focusedBorder: Border?)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape): ClickableSurfaceShape = ClickableSurfaceShape(shape)

    /**
     * There are no pressed or disabled colours, unlike tv-material's colors, so a pressed surface
     * keeps its focused colours.
     */
    @Composable
    fun colors(
        containerColor: Color,
        contentColor: Color = LocalContentColor.current,
        focusedContainerColor: Color,
        focusedContentColor: Color = contentColor,
    ): ClickableSurfaceColors =
        ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)

    /**
     * Only the focused scale is kept. tv-material's scale also takes resting, pressed and disabled
     * scales. Here a surface that is not focused is drawn at scale 1.
     */
    fun scale(focusedScale: Float): ClickableSurfaceScale = ClickableSurfaceScale(focusedScale)

    /** [focusedBorder] defaults to [border]; without either no border is drawn. */
    fun border(border: Border? = null, focusedBorder: Border? = border): ClickableSurfaceBorder =
        ClickableSurfaceBorder(border, focusedBorder)
}

/**
 * This surface is always enabled, and its disabled colours are taken from the enabled ones.
 * tv-material's Surface instead takes enabled and onLongClick arguments.
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
    colors: ClickableSurfaceColors,
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(focusedScale = 1.1f),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    content: @Composable BoxScope.() -> Unit,
) = TvClickableBox(
    onClick, modifier, enabled = true, shape.shape,
    container = colors.containerColor, content = colors.contentColor,
    focusedContainer = colors.focusedContainerColor, focusedContent = colors.focusedContentColor,
    disabledContainer = colors.containerColor, disabledContent = colors.contentColor,
    focusedScale = scale.focusedScale, border = border.border, focusedBorder = border.focusedBorder,
    body = content,
)

/**
 * The clickable body shared by [Surface] and [Button]. A disabled one stays focusable (focus is not
 * lost while it is disabled) but does not click.
 */
@Composable
internal fun TvClickableBox(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    shape: Shape,
    container: Color,
    content: Color,
    focusedContainer: Color,
    focusedContent: Color,
    disabledContainer: Color,
    disabledContent: Color,
    focusedScale: Float,
    border: Border?,
    focusedBorder: Border?,
    body: @Composable BoxScope.() -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // OK clicks on key up, only after its key down reached this surface.
    var pressed by remember { mutableStateOf(false) }
    val click by rememberUpdatedState(onClick)
    val enabledNow by rememberUpdatedState(enabled)
    val scale by animateFloatAsState(if (focused) focusedScale else 1f, label = "scale")
    val shownBorder = if (focused) focusedBorder else border
    val containerColor = if (!enabled) disabledContainer else if (focused) focusedContainer else container
    val contentColor = if (!enabled) disabledContent else if (focused) focusedContent else content

    Box(
        modifier
            .onFocusChanged { focused = it.isFocused; if (!it.isFocused) pressed = false }
            .onKeyEvent { event ->
                if (event.key != Key.DirectionCenter && event.key != Key.Enter && event.key != Key.NumPadEnter) {
                    return@onKeyEvent false
                }
                when (event.type) {
                    KeyEventType.KeyDown -> pressed = true
                    KeyEventType.KeyUp -> if (pressed) {
                        pressed = false
                        if (enabledNow) click()
                    }
                }
                true
            }
            .pointerInput(Unit) { detectTapGestures(onTap = { if (enabledNow) click() }) }
            .semantics(mergeDescendants = true) {
                role = Role.Button
                onClick { if (enabledNow) click(); enabledNow }
                if (!enabled) disabled()
            }
            .focusable()
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .then(if (shownBorder != null) Modifier.border(shownBorder.border, shownBorder.shape) else Modifier)
            .background(containerColor, shape)
            .clip(shape),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) { body() }
    }
}
