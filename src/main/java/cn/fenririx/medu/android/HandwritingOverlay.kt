package cn.fenririx.medu.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag

import cn.fenririx.medu.android.data.HandwritingNotebook
import cn.fenririx.medu.android.data.InkPoint
import cn.fenririx.medu.android.data.InkStroke

private const val HandwritingColorHex = "#E0652E"
private const val HandwritingWidth = 4f

/**
 * Handwritten notes over the map canvas. Points are kept in canvas coordinates, so the notes move
 * and scale with the graph. While [drawing], each drag becomes one stroke added to the notebook.
 */
@Composable
internal fun HandwritingOverlay(
    notebook: HandwritingNotebook,
    panX: Float,
    panY: Float,
    scale: Float,
    drawing: Boolean,
    onNotebookChange: (HandwritingNotebook) -> Unit,
    modifier: Modifier = Modifier,
) {
    var current by remember { mutableStateOf<List<InkPoint>>(emptyList()) }
    val latestNotebook by rememberUpdatedState(notebook)
    val latestTransform by rememberUpdatedState(Triple(panX, panY, scale))
    fun toCanvas(offset: Offset): InkPoint {
        val (x, y, s) = latestTransform
        return InkPoint((offset.x - x) / s, (offset.y - y) / s)
    }

    val input = if (drawing) {
        Modifier.pointerInput(Unit) {
            detectDragGestures(
                onDragStart = { current = listOf(toCanvas(it)) },
                onDragEnd = {
                    if (current.size > 1) {
                        onNotebookChange(
                            latestNotebook.addStroke(InkStroke(points = current, colorHex = HandwritingColorHex, width = HandwritingWidth)),
                        )
                    }
                    current = emptyList()
                },
                onDragCancel = { current = emptyList() },
            ) { change, _ ->
                change.consume()
                current = current + toCanvas(change.position)
            }
        }.testTag("handwriting")
    } else {
        Modifier
    }

    Canvas(modifier.then(input)) {
        notebook.strokes.forEach { stroke -> drawInk(stroke.points, parseInkColor(stroke.colorHex), stroke.width, panX, panY, scale) }
        drawInk(current, parseInkColor(HandwritingColorHex), HandwritingWidth, panX, panY, scale)
    }
}

private fun DrawScope.drawInk(points: List<InkPoint>, color: Color, width: Float, panX: Float, panY: Float, scale: Float) {
    if (points.size < 2) return
    val path = Path()
    points.forEachIndexed { index, point ->
        val x = point.x * scale + panX
        val y = point.y * scale + panY
        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    drawPath(path, color, style = Stroke(width = width * scale, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

private fun parseInkColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(AppAccent)
