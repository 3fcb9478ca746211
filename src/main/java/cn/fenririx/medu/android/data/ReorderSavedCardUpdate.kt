/*
 * Passes the dragged card id, the target card id and the placeAfterTarget flag to
 * LearningCardOrganizer.reorderSavedCard and returns the updated project.
 */
package cn.fenririx.medu.android.data

internal class ReorderSavedCardUpdate(
    private val draggedCardId: String,
    private val targetCardId: String,
    private val placeAfterTarget: Boolean
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        return LearningCardOrganizer.reorderSavedCard(
            project,
            draggedCardId,
            targetCardId,
            placeAfterTarget
        )
    }
}
