/*
 * Runs the reset-layout menu item. It closes the map menu, asks the view model to reset this map's
 * layout, then bumps the fit token.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

import cn.fenririx.medu.android.data.CognitiveMap
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.ui.MeduRootViewModel

internal class MapDetailResetLayoutAction(
    private val viewModel: MeduRootViewModel,
    private val project: LearningProject,
    private val map: CognitiveMap,
    private val mapMenuOpen: MutableState<Boolean>,
    private val fitGraphToken: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        mapMenuOpen.value = false
        viewModel.resetMapLayout(project.id, map.id)
        // Incremented after the reset request, in the same order as the auto-arrange action; for
        // example, 0 becomes 1.
        fitGraphToken.value = fitGraphToken.value + 1
    }
}
