/*
 * One generated quiz. Each instance gets a random UUID id and a creation time in milliseconds, and
 * title and topic default to projectTitle.
 */
package cn.fenririx.medu.android.data

import java.util.UUID

data class InteractiveQuizPaper(
    val id: String = UUID.randomUUID().toString(),
    val projectTitle: String,
    val title: String = projectTitle,
    val difficulty: QuizDifficulty = QuizDifficulty.Medium,
    val topic: String = projectTitle,
    val questions: List<InteractiveQuizQuestion>,
    val createdAt: Long = System.currentTimeMillis()
)
