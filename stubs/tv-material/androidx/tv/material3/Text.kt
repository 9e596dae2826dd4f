// Stands in for androidx.tv:tv-material's Text and MaterialTheme (androidx.tv.material3), which
// Maven Central does not serve: only the members this app calls, handed on to
// androidx.compose.material3.
package androidx.tv.material3

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

/** Colour of the content of a surface or button: androidx.compose.material3's, which Text reads. */
val LocalContentColor: ProvidableCompositionLocal<Color> get() = androidx.compose.material3.LocalContentColor

/**
 * Only typography is offered, and it is of androidx.compose.material3's Typography type.
 * tv-material's MaterialTheme has its own Typography and also colours and shapes.
 */
object MaterialTheme {
    val typography: Typography
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.typography
}

/** Without a [color], the style's colour, else the content colour of the enclosing surface. */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = androidx.compose.material3.LocalTextStyle.current,
) = androidx.compose.material3.Text(
    text = text,
    modifier = modifier,
    color = color,
    textAlign = textAlign,
    overflow = overflow,
    maxLines = maxLines,
    style = style,
)
