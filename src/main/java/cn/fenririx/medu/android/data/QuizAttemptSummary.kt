/*
 * Records one finished quiz attempt on a paper, bundling per-question results, skill evidence and
 * a percentage score.
 */
package cn.fenririx.medu.android.data

import java.util.UUID

/**
 * Each instance built without an id gets a fresh random UUID and the current time; overallScore
 * copies scorePercent unless given.
 */
data class QuizAttemptSummary(
    val id: String = UUID.randomUUID().toString(),
    val paperId: String,
    val createdAt: Long = System.currentTimeMillis(),
    val correctCount: Int,
    val totalCount: Int,
    val scorePercent: Double,
    val results: List<QuizAttemptItemResult>,
    val evidence: List<SkillEvidence>,
    val overallScore: Double = scorePercent,
    val strengths: List<String> = emptyList(),
    val gaps: List<String> = emptyList(),
    val summary: String = "",
    val difficulty: QuizDifficulty = QuizDifficulty.Medium,
    val topic: String = "",
)
