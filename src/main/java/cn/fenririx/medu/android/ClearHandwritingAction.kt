/*
 * Closes the map menu, then asks the view model to store the selected map's cleared handwriting
 * notebook.
 */
package cn.fenririx.medu.android

import cn.fenririx.medu.android.data.CognitiveMap
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.ui.MeduRootViewModel

internal fun ClearHandwritingAction(
    selectedProject: LearningProject,
    selectedMap: CognitiveMap,
    viewModel: MeduRootViewModel,
    onMapMenuOpenChange: (Boolean) -> Unit
) {
    onMapMenuOpenChange(false)
    // The map is addressed by both project id and map id, and the notebook is whatever clear()
    // returns for the current handwriting.
    viewModel.updateMapHandwriting(
        projectId = selectedProject.id,
        mapId = selectedMap.id,
        notebook = selectedMap.handwriting.clear()
    )
}
