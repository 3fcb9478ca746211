/*
 * Asks the remote AI for a quiz paper when a project snapshot exists, then passes that paper,
 * which may be null, with the difficulty, topic and language to StartQuizUpdate for the project.
 */
package cn.fenririx.medu.android.data

internal suspend fun MeduRepository.startQuizPaper(
    snapshot: LearningProject?,
    projectId: String,
    difficulty: QuizDifficulty,
    topic: String,
    language: AppLanguage
) {
    val paper = snapshot?.let { requestAiQuizPaper(it, difficulty, topic, language) }
    mutateProject(
        projectId,
        StartQuizUpdate(
            paper = paper,
            difficulty = difficulty,
            topic = topic,
            language = language
        )
    )
}
