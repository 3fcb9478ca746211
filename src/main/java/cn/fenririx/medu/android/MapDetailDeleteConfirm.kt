/*
 * Confirms the deletion of one node. It asks the view model to delete the node from the project,
 * then clears deletingNodeId to dismiss the pending request.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

import cn.fenririx.medu.android.data.CognitiveNode
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.ui.MeduRootViewModel

internal class MapDetailDeleteConfirm(
    private val viewModel: MeduRootViewModel,
    private val project: LearningProject,
    private val node: CognitiveNode,
    private val deletingNodeId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteNode(project.id, node.id)
        // The id is cleared only after the delete call has been issued.
        deletingNodeId.value = null
    }
}
