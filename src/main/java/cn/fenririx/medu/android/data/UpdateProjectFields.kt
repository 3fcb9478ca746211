/*
 * Applies an edit form to a project. A title or goal that is blank after trimming keeps the old
 * value, and the tone is replaced. A non-null textbook list replaces the textbooks and rebuilds
 * the knowledge sources and chunks through KnowledgeMemoryEngine.index; a null list keeps all
 * three.
 */
package cn.fenririx.medu.android.data

internal class UpdateProjectFields(
    private val textbooks: List<ProjectTextbook>?,
    private val title: String,
    private val goal: String,
    private val teacherTone: ProjectTeacherTone
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        val nextTextbooks = textbooks ?: project.textbooks
        val knowledge = textbooks?.let { KnowledgeMemoryEngine.index(project.id, nextTextbooks) }
        return project.copy(
            title = title.trim().ifBlank { project.title },
            goal = goal.trim().ifBlank { project.goal },
            updatedAt = System.currentTimeMillis(),
            teacherTone = teacherTone,
            textbooks = nextTextbooks,
            knowledgeSources = knowledge?.sources ?: project.knowledgeSources,
            knowledgeChunks = knowledge?.chunks ?: project.knowledgeChunks
        )
    }
}
