/*
 * Applies a graded quiz to a project. It takes the new profile, appends the result's snapshot and
 * the summary message, clears the pending quiz, stores the attempt and bumps the timestamp.
 */
package cn.fenririx.medu.android.data

internal class SubmitQuizUpdate(
    private val result: SkillEngineResult,
    private val message: ChatMessage,
    private val summary: QuizAttemptSummary
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject =
        project.copy(
            updatedAt = System.currentTimeMillis(),
            profile = result.profile,
            snapshots = project.snapshots + result.snapshot,
            messages = project.messages + message,
            pendingQuiz = null,
            latestQuizAttempt = summary
        )
}
