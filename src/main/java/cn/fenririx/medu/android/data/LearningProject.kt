package cn.fenririx.medu.android.data

import java.util.UUID
import kotlin.math.roundToInt

/**
 * Each construction without an id draws a fresh UUID, while copy() keeps the existing id;
 * createdAt and updatedAt each read the clock separately, so they may differ slightly.
 */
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
    // roundToInt rounds halves up, so an overallScore of 72.5 shows as "73/100"; a NaN score makes
    // it throw.
    val progressLabel: String
        get() = "${profile.level.rawValue} · ${profile.overallScore.roundToInt()}/100"
}

/**
 * 项目的目标语言选择。
 *
 * - Japanese / English：对应 TTS 播报的 BCP-47 语言码（ja-JP / en-US）；
 * - NonEnglish：不指定语言码，TTS 走系统默认语言。
 */
enum class ProjectSpeechLanguage(val id: String, val label: String, val bcp47: String) {
    Japanese("ja", "日语", "ja-JP"),
    English("en", "英语", "en-US"),
    NonEnglish("non-en", "非英语", "");

    companion object {
        /**
         * Unlike the other two presets, an unknown or null id gives null rather than a default, so
         * callers must handle a project with no target language.
         */
        fun fromId(id: String?): ProjectSpeechLanguage? = entries.find { it.id == id }
    }
}

/**
 * 评估口径预设，写入项目根级字段；未知 id 回落到 [General]。
 */
enum class ProjectScoringPreset(val id: String, val label: String, val description: String) {
    General("general", "通用", "综合日常交流能力评估"),
    CompetitionRequirement("competition-requirement", "比赛要求", "按比赛方的具体要求评测"),
    RealCommunication("real-communication", "实用交流", "重点考察真实场景的达成率"),
    Academic("academic", "学术评测", "考察理解与表达的准确度与深度"),
    Exam("exam", "应试评测", "按考试的步骤与知识点评测");

    companion object {
        /**
         * fromId matches on id, so renaming an id makes values stored under the old one fall back
         * to General.
         */
        fun fromId(id: String?): ProjectScoringPreset = entries.find { it.id == id } ?: General
    }
}

/**
 * 「教学语气」预设；未知 id 回落到 [Standard]。
 */
enum class ProjectTeacherTone(val id: String, val label: String, val description: String) {
    Gentle("gentle", "轻度鼓励", "更常肯定与安抚，促进进步"),
    Standard("standard", "标准", "保持中立客观，不刻意点评"),
    Strict("strict", "严格", "直指不足，不夸大不掩盖");

    companion object {
        /**
         * A null or renamed id resolves to Standard.
         */
        fun fromId(id: String?): ProjectTeacherTone = entries.find { it.id == id } ?: Standard
    }
}

data class AppContent(
    val projects: List<LearningProject> = emptyList(),
    val folders: List<ProjectFolder> = emptyList(),
    val memory: UserMemory = UserMemory(),
    /** 项目列表的手动排序（项目 id 顺序）；空表示按创建时间。 */
    val projectOrder: List<String> = emptyList(),
    /** 手势绑定。 */
    val gestureBindings: GestureBindings = GestureBindings(),
    /** 阅后即焚模式开关。 */
    val burnAfterReading: Boolean = false,
)
