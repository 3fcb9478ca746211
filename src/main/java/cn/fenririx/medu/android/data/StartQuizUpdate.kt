/*
 * Puts a quiz into the project's pendingQuiz slot and stamps updatedAt, replacing any quiz already
 * pending.
 */
package cn.fenririx.medu.android.data

internal class StartQuizUpdate(
    private val paper: InteractiveQuizPaper?,
    private val difficulty: QuizDifficulty,
    private val topic: String,
    private val language: AppLanguage,
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        // A paper that is passed in is used as is; only when it is null does the factory build one
        // from the project, difficulty, topic and language.
        val quizPaper = paper ?: InteractiveQuizFactory.createPaper(
            project = project,
            difficulty = difficulty,
            topic = topic,
            language = language,
        )
        return project.copy(pendingQuiz = quizPaper, updatedAt = System.currentTimeMillis())
    }
}
