/*
 * Defines a fixed icon set as path strings and turns each entry into a white Compose vector on
 * first use. Paths in fill are painted solid and paths in stroke are outlined, all in a 24 by 24
 * viewport. Callers then recolor the result with a tint instead of picking colors here.
 */
package com.evdevik.player.tv.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Either list may be empty, and paths within a list are drawn in list order.
 */
enum class EvdevikIcon(
    val fill: List<String> = emptyList(),
    val stroke: List<String> = emptyList(),
) {
    Play(fill = listOf("M7 4.6v14.8a.8.8 0 0 0 1.2.7l12-7.4a.8.8 0 0 0 0-1.4l-12-7.4A.8.8 0 0 0 7 4.6z")),
    Info(stroke = listOf("M12 21a9 9 0 1 0 0-18 9 9 0 0 0 0 18z", "M12 11v6", "M12 7.5v.5")),
    Plus(stroke = listOf("M12 5v14", "M5 12h14")),
    Check(stroke = listOf("M5 12.5l4.5 4.5L19 7.5")),
    Clock(stroke = listOf("M12 21a9 9 0 1 0 0-18 9 9 0 0 0 0 18z", "M12 7v5l3.5 2")),
    Tv(stroke = listOf("M3.5 7h17v12h-17z", "M8 3l4 4 4-4")),
    Download(stroke = listOf("M12 4v11", "M7.5 10.5L12 15l4.5-4.5", "M5 19.5h14")),
    Restart(stroke = listOf("M4.5 12a7.5 7.5 0 1 0 2.2-5.3", "M4.5 4v4h4")),
    Versions(stroke = listOf("M12 4l8 4-8 4-8-4z", "M4 12l8 4 8-4", "M4 16l8 4 8-4")),
    Image(stroke = listOf("M4 5h16v14H4z", "M4 16l5-5 4 4 2.5-2.5L20 17", "M15.5 9.5h.01")),
    Left(stroke = listOf("M15 5l-7 7 7 7")),
    Right(stroke = listOf("M9 5l7 7-7 7")),
    ;

    /**
     * Built once per entry on first access and then cached, so the paths are not parsed again on
     * each draw.
     */
    val vector: ImageVector by lazy {
        // The viewport matches the 24dp default size, so one path unit equals one dp at that size.
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
            fill.forEach { data ->
                addPath(
                    pathData = PathParser().parsePathString(data).toNodes(),
                    fill = SolidColor(Color.White),
                )
            }
            // Stroke paths are added after fill paths, so they draw on top of them.
            stroke.forEach { data ->
                addPath(
                    pathData = PathParser().parsePathString(data).toNodes(),
                    stroke = SolidColor(Color.White),
                    strokeLineWidth = 2f,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round,
                )
            }
        }.build()
    }
}
