/*
 * Packages a refresh of one project's evaluation as a () -> Unit callback. The project id is fixed
 * when the object is constructed.
 */
package cn.fenririx.medu.android

import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.ui.MeduRootViewModel

internal class RefreshEvaluationAction(
    private val viewModel: MeduRootViewModel,
    private val project: LearningProject,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshProjectEvaluation(project.id)
    }
}
