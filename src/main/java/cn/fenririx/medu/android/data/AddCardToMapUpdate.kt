/*
 * Wraps adding a card to one map, under an optional parent, as a function that maps a project to a
 * new project.
 */
package cn.fenririx.medu.android.data

internal class AddCardToMapUpdate(
    val mapId: String,
    val card: LearningCard,
    val parentId: String?,
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        return CognitiveMapEditor.addCardToMapNode(project, mapId, card, parentId)
    }
}
