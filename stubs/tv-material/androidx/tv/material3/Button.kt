// Stands in for androidx.tv:tv-material's Button and ButtonDefaults (androidx.tv.material3), which
// Maven Central does not serve: only the members this app calls, built on the same clickable body
// as Surface (focus switches colours and scale; a click, a tap or the remote's OK runs onClick).
package androidx.tv.material3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ButtonScale internal constructor(internal val focusedScale: Float)

class ButtonColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
    internal val focusedContainerColor: Color,
    internal val focusedContentColor: Color,
    internal val disabledContainerColor: Color,
    internal val disabledContentColor: Color,
)

object ButtonDefaults {
    /**
     * Only the focused scale is kept. In tv-material, scale also takes resting, pressed and
     * disabled scales, all with defaults. Here a button that is not focused is always drawn at
     * scale 1.
     */
    fun scale(focusedScale: Float): ButtonScale = ButtonScale(focusedScale)

    /**
     * Every colour must be given and there are no pressed colours, unlike tv-material's composable
     * colors, where every colour has a default.
     */
    fun colors(
        containerColor: Color,
        contentColor: Color,
        focusedContainerColor: Color,
        focusedContentColor: Color,
        disabledContainerColor: Color,
        disabledContentColor: Color,
    ): ButtonColors = ButtonColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor,
        disabledContainerColor, disabledContentColor,
    )
}

/** A pill-shaped button whose content is laid out in a centred row. */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: ButtonScale,
    colors: ButtonColors,
    contentPadding: PaddingValues,
    content: @Composable RowScope.() -> Unit,
) = TvClickableBox(
    onClick, modifier, enabled, CircleShape,
    container = colors.containerColor, content = colors.contentColor,
    focusedContainer = colors.focusedContainerColor, focusedContent = colors.focusedContentColor,
    disabledContainer = colors.disabledContainerColor, disabledContent = colors.disabledContentColor,
    focusedScale = scale.focusedScale, border = null, focusedBorder = null,
) {
    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.labelLarge) {
        Row(
            Modifier.defaultMinSize(minWidth = 58.dp, minHeight = 40.dp).padding(contentPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}
