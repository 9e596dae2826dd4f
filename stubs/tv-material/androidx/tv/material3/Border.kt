// Stands in for androidx.tv:tv-material's Border (androidx.tv.material3), which Maven Central does
// not serve: only the members this app calls.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Shape

/** A border drawn around a clickable surface in one of its states. */
class Border(val border: BorderStroke, val shape: Shape)
