package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

import cn.fenririx.medu.android.data.CognitiveMap
import cn.fenririx.medu.android.data.CognitiveNode
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.ui.MeduRootViewModel

/**
 * Drag handler for a graph node. The drag delta is divided by the current scale so the node
 * follows the pointer; nodes without a stored position start from their laid-out x/y.
 */
internal fun graphNodeDragHandler(
    node: CognitiveNode,
    x: Float,
    y: Float,
    viewModel: MeduRootViewModel,
    project: LearningProject,
    map: CognitiveMap,
    scale: MutableState<Float>,
): (PointerInputChange, Offset) -> Unit = { change, dragAmount ->
    change.consume()
    val newX = (node.canvasX ?: x) + dragAmount.x / scale.value
    val newY = (node.canvasY ?: y) + dragAmount.y / scale.value
    viewModel.updateNodeCanvasPosition(project.id, map.id, node.id, newX, newY)
}
