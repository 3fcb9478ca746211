/*
 * Holds the whole state of one learning project: its identity and timestamps, skill profile,
 * speech, scoring and tone settings, setup phase, and every list of messages, cards, plans,
 * textbooks, knowledge memory, quizzes and cognitive-map data. Only title and goal must be given;
 * every other field has a default. The id gets a fresh random UUID, and both timestamps read the
 * clock when the object is built.
 */
package cn.fenririx.medu.android.data

import java.util.UUID
import kotlin.math.roundToInt

data class LearningProject(
    val id: String = UUID.randomUUID().toString(),
    val schemaVersion: Int = 4,
    val title: String,
    val goal: String,
    val folderId: String? = null,
    val domain: String = "通用",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val profile: SkillProfile = SkillProfile.baseline(),
    val targetSpeechLanguage: ProjectSpeechLanguage? = null,
    val scoringPreset: ProjectScoringPreset = ProjectScoringPreset.General,
    val teacherTone: ProjectTeacherTone = ProjectTeacherTone.Standard,
    val aiEvaluationText: String? = null,
    val aiEvaluationUpdatedAt: Long? = null,
    val setupPhase: ProjectSetupPhase = ProjectSetupPhase.Clarification,
    val learnerProfile: LearnerProfile = LearnerProfile(),
    val knowledgeUnits: List<KnowledgeUnit> = emptyList(),
    val snapshots: List<SkillSnapshot> = emptyList(),
    val messages: List<ChatMessage> = emptyList(),
    val savedCards: List<LearningCard> = emptyList(),
    val learningPlans: List<LearningPlan> = emptyList(),
    val textbooks: List<ProjectTextbook> = emptyList(),
    val knowledgeSources: List<KnowledgeMemorySource> = emptyList(),
    val knowledgeChunks: List<KnowledgeMemoryChunk> = emptyList(),
    val pendingQuiz: InteractiveQuizPaper? = null,
    val latestQuizAttempt: QuizAttemptSummary? = null,
    val selfAssessment: String = "",
    val cognitiveMaps: List<CognitiveMap> = emptyList(),
    val cognitiveNodes: List<CognitiveNode> = emptyList(),
    val cognitiveEdges: List<KnowledgeEdge> = emptyList(),
) {
    // Rebuilt from profile on every read, so it never goes stale; an overallScore of 72.5 rounds
    // to 73, giving "<level> · 73/100".
    val progressLabel: String
        get() = "${profile.level.rawValue} · ${profile.overallScore.roundToInt()}/100"
}
