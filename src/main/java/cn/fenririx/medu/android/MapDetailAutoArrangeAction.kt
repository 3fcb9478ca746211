/*
 * Runs the auto-arrange menu item. It closes the map menu, asks the view model to auto-arrange
 * this map in this project, then bumps the shared fit token.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

import cn.fenririx.medu.android.data.CognitiveMap
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.ui.MeduRootViewModel

internal class MapDetailAutoArrangeAction(
    private val viewModel: MeduRootViewModel,
    private val project: LearningProject,
    private val map: CognitiveMap,
    private val mapMenuOpen: MutableState<Boolean>,
    private val fitGraphToken: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        mapMenuOpen.value = false
        viewModel.autoArrangeMap(project.id, map.id)
        // Each call yields a new token value, for example 3 becomes 4, so observers of the state
        // see a change even on repeated use.
        fitGraphToken.value = fitGraphToken.value + 1
    }
}
