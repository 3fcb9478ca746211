/*
 * Deletes the project through the view model by its id, then clears the deleting-project id by
 * setting it to null.
 */
package cn.fenririx.medu.android

import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.ui.MeduRootViewModel

internal fun deleteProjectFromDrawer(
    project: LearningProject,
    viewModel: MeduRootViewModel,
    setDeletingProjectId: (String?) -> Unit
) {
    viewModel.deleteProject(project.id)
    setDeletingProjectId(null)
}
