/*
 * Draws a pose frame on a Compose canvas: each listed index pair becomes a green line, and every
 * visible point becomes a yellow dot. A point's normalized coordinates are first scaled to
 * source-frame pixels. They are then mapped to the canvas with the scale and offsets that
 * fitTransform computes from the source and canvas sizes.
 */
package pl.britezo.aitrainer.vision

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

@Composable
fun PoseOverlay(
    frame: PoseFrame?,
    mirrored: Boolean,
) {
    Canvas(Modifier.fillMaxSize()) {
        // A null frame returns before any drawing, so the canvas stays empty.
        val current = frame ?: return@Canvas
        val transform = fitTransform(
            sourceWidth = current.width,
            sourceHeight = current.height,
            viewWidth = size.width,
            viewHeight = size.height,
        )

        // Example: y 0.5, height 480 and scale 2 give offsetY plus 480.
        fun position(point: PosePoint): Offset = Offset(
            x = transform.offsetX + point.previewX(mirrored) * current.width * transform.scale,
            y = transform.offsetY + point.y * current.height * transform.scale,
        )

        listOf(
            11 to 12,
            11 to 13,
            13 to 15,
            12 to 14,
            14 to 16,
            11 to 23,
            12 to 24,
            23 to 24,
            23 to 25,
            25 to 27,
            27 to 31,
            24 to 26,
            26 to 28,
            28 to 32,
        ).forEach { (startIndex, endIndex) ->
            val start = current.points.getOrNull(startIndex)
            val end = current.points.getOrNull(endIndex)
            // A pair is skipped if either index is past the end of the list or either point is not
            // visible.
            if (start?.visible() == true && end?.visible() == true) {
                drawLine(
                    color = Color.Green,
                    start = position(start),
                    end = position(end),
                    strokeWidth = 4f,
                )
            }
        }

        current.points.filter { it.visible() }.forEach { point ->
            drawCircle(
                color = Color.Yellow,
                radius = 5f,
                center = position(point),
            )
        }
    }
}
