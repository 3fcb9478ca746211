/*
 * Builds a copy of a project with a new evaluation text and current timestamps, as a project
 * transform.
 */
package cn.fenririx.medu.android.data

internal class EvaluationRefresh(
    private val evaluation: String?,
    private val repository: MeduRepository,
    private val language: AppLanguage
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject =
        project.copy(
            aiEvaluationText = evaluation ?: with(repository) { project.localEvaluation(language) },
            aiEvaluationUpdatedAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )
}
