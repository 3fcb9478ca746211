/*
 * Requests an AI evaluation for a project snapshot, then applies the outcome to the stored project
 * through mutateProject with an EvaluationRefresh.
 */
package cn.fenririx.medu.android.data

internal class RefreshProjectEvaluation(
    private val snapshot: LearningProject?,
    private val repository: MeduRepository,
    private val projectId: String,
    private val language: AppLanguage
) {
    suspend operator fun invoke() {
        // A null snapshot skips the request, but the mutation still runs, with a null evaluation.
        val evaluation = snapshot?.let {
            repository.requestAiProjectEvaluation(it, language)
        }
        repository.mutateProject(projectId, EvaluationRefresh(evaluation, repository, language))
    }
}
