package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Transform gesture for the graph canvas: pans by the drag delta and zooms within 0.55..2.3. */
internal fun graphCanvasTransformHandler(
    panX: MutableState<Float>,
    panY: MutableState<Float>,
    scale: MutableState<Float>,
): (Offset, Offset, Float, Float) -> Unit = { _, pan, zoom, _ ->
    panX.value = panX.value + pan.x
    panY.value = panY.value + pan.y
    scale.value = (scale.value * zoom).coerceIn(0.55f, 2.3f)
}
