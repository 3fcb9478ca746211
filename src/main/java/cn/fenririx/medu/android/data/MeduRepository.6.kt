package cn.fenririx.medu.android.data

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

// Remote AI is always best-effort. Failures must not block local learning flows.
class MeduRepository(
    private val stateStore: MeduStateStore,
    private val accountStore: MeduAccountStore,
    private val api: MeduApi = MeduApi(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    private companion object {
        private const val PROTECTED_PROJECT_NOTICE =
            "This project is protected by the website account and cannot be edited in the Android client."
        private const val PROTECTED_PROJECT_CONTENT_NOTICE =
            "This project is protected by the website account and its content cannot be edited in the Android client."
    }

    private val _state = MutableStateFlow(normalizePersistedState(stateStore.load()))
    val state: StateFlow<AppPersistedState> = _state.asStateFlow()

    /**
     * tryEmit never suspends; with no collector, or with a collector lagging past 8 buffered
     * events, the event is dropped.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    // One-shot user-facing events. Keep events non-persistent.
    val events: SharedFlow<String> = _events.asSharedFlow()

    private val _account = MutableStateFlow(
        AccountRuntimeState(
            session = accountStore.load()?.let { it.copy(hasShownExpiredNotice = false) },
        ),
    )
    val accountState: StateFlow<AccountRuntimeState> = _account.asStateFlow()

    private fun normalizePersistedState(state: AppPersistedState?): AppPersistedState {
        val persisted = state ?: AppPersistedState()
        return persisted.copy(
            settings = repairLearningLoopFlags(persisted.settings),
            projects = persisted.projects.map { it.normalized() },
            activeProjectId = persisted.activeProjectId?.takeIf { id -> persisted.projects.any { it.id == id } },
            selectedSkillDimension = persisted.selectedSkillDimension,
        )
    }

    fun logout() {
        // Fire-and-forget server logout, then always clear local state.
        val existing = _account.value.session
        // The session is captured before it is cleared so the server call still has the token; its
        // failures are swallowed.
        scope.launch {
            existing?.token?.let { token ->
                runCatching { api.logout(token) }
            }
        }
        // Local data is cleared right away, without waiting for the server logout.
        accountStore.save(null)
        _account.value = AccountRuntimeState()
        stateStore.save(AppPersistedState())
        // Reloaded and normalized so in-memory state matches what a fresh start would read.
        _state.value = normalizePersistedState(stateStore.load())
    }

    private suspend fun generateTeacherReply(projectId: String, userMessage: ChatMessage) {
        val language = _state.value.settings.appLanguage
        val project = _state.value.projects.firstOrNull { it.id == projectId } ?: return
        when (project.setupPhase) {
            ProjectSetupPhase.Clarification -> {
                val questions = ProjectInference.diagnosticQuestions(project, language).joinToString("\n")
                val learnerProfile = project.learnerProfile.copy(
                    identity = userMessage.content.take(80),
                    updatedAt = System.currentTimeMillis(),
                )
                val responseText = "我先根据你的回答搭了一个初始学习者画像。下面进入第一轮诊断，请尽量按题号回答；你的真实回答会直接影响后续路线。\n\n$questions"
                val visibleText = "I used your reply to sketch an initial learner profile. Now let’s move into the first diagnostic round. Please answer by number because your real answers shape the next path.\n\n$questions"
                // The reply and the move to Diagnostic are applied in the same update.
                appendAssistant(projectId, language.text(responseText, visibleText)) { current ->
                    current.copy(learnerProfile = learnerProfile, setupPhase = ProjectSetupPhase.Diagnostic)
                }
                return
            }
            ProjectSetupPhase.Diagnostic -> {
                val diagnosticResult = SkillEngine.applyEvidence(
                    profile = project.profile,
                    source = EvidenceSource.Diagnostic,
                    evidence = diagnosticEvidence(userMessage.content, project.scoringPreset),
                    notes = language.text("初始诊断", "Initial diagnostic"),
                )
                val planPreview = LearningPlan(
                    title = language.text("第一阶段学习路线", "Stage 1 Learning Path"),
                    items = listOf(
                        LearningPlanItem(
                            title = language.text("补齐核心概念", "Fill core concepts"),
                            detail = language.text("每天用 15 分钟复述一个核心概念。", "Spend 15 minutes daily explaining one core concept."),
                        ),
                        LearningPlanItem(
                            title = language.text("小测纠错", "Quiz correction"),
                            detail = language.text("每次练习后记录一个错误原因。", "After each practice, record one reason for mistakes."),
                        ),
                        LearningPlanItem(
                            title = language.text("生成图谱", "Build map"),
                            detail = language.text("把本周内容整理成 1 张认知地图。", "Turn this week's material into one cognitive map."),
                        ),
                    ),
                )
                appendAssistant(
                    projectId,
                    language.text(
                        "诊断完成。你的当前等级是 ${diagnosticResult.profile.level.rawValue}，总分约 ${diagnosticResult.profile.overallScore.toInt()}/100。接下来我会先抓核心概念和高频误区，再用卡片、测验和图谱固定下来。",
                        "Diagnostic complete. Your current level is ${diagnosticResult.profile.level.rawValue}, about ${diagnosticResult.profile.overallScore.toInt()}/100. Next, we will focus on core concepts and common traps, then stabilize them with cards, quizzes, and maps.",
                    ),
                ) { current ->
                    current.copy(profile = diagnosticResult.profile, plan = planPreview)
                }
                return
            }
            else -> {
            }
        }

        // Clarification and Diagnostic replies are built locally and return early; only later
        // phases reach the remote AI.
        val reply = requestAiReply(project, userMessage)
        if (reply.isNullOrBlank()) {
            appendAssistant(projectId, remoteAiUnavailableMessage(language))
        } else {
            appendAssistant(projectId, reply)
            // A card is generated only after a non-blank AI reply; only the English keyword is
            // matched case-insensitively.
            if (userMessage.content.contains("卡片") || userMessage.content.contains("总结") || userMessage.content.lowercase().contains("card")) {
                generateCard(projectId, project.title, userMessage.content)
            }
        }
    }

    private fun diagnosticEvidence(text: String, preset: ProjectScoringPreset): List<SkillEvidence> {
        // Answer length scaled against 180 characters and clamped to 0.25..1.0, e.g. 90 chars
        // gives 0.5, 20 chars gives 0.25 (not 0.11) and 400 chars gives 1.0.
        val length = text.length.toDouble().div(180.0).coerceIn(0.25, 1.0)
        val hasStructure = text.contains(Regex("(因为|所以|therefore|because|原因|步骤)"))
        // Any one of the listed connective words lifts accuracy from 0.55 to 0.78; nothing else in
        // the text affects it.
        val accuracy = if (hasStructure) 0.78 else 0.55
        val dimensions = when (preset) {
            ProjectScoringPreset.Language -> listOf(SkillDimension.Application, SkillDimension.Retention, SkillDimension.Fundamentals)
            ProjectScoringPreset.Programming -> listOf(SkillDimension.Application, SkillDimension.Reasoning, SkillDimension.Transfer)
            ProjectScoringPreset.Stem -> listOf(SkillDimension.Fundamentals, SkillDimension.Reasoning, SkillDimension.Application)
            ProjectScoringPreset.Exam -> listOf(SkillDimension.Application, SkillDimension.Retention, SkillDimension.Transfer)
            ProjectScoringPreset.General -> listOf(SkillDimension.Fundamentals, SkillDimension.Application, SkillDimension.Reasoning)
        }
        // Each preset yields exactly three evidence items; the second argument is index + 2, so
        // the dimensions get 2, 3 and 4 in list order.
        return dimensions.mapIndexed { index, dimension ->
            SkillEvidence(
                dimension,
                index + 2,
                length,
                accuracy,
                0.62,
                90.0,
            )
        }
    }

    private suspend fun requestAiReply(project: LearningProject, userMessage: ChatMessage): String? {
        return withContext(ioDispatcher) {
            // With no signed-in session this returns null before any network call, so the caller
            // shows the unavailable message without emitting an event.
            val token = _account.value.session?.token ?: return@withContext null
            runCatching {
                when {
                    // Image is checked before audio, so a message carrying both is sent only as an
                    // image assessment.
                    !userMessage.imageBase64.isNullOrBlank() -> {
                        api.imageAssessmentBestEffort(
                            token = token,
                            message = imageAssessmentPrompt(project, userMessage.content, _state.value.settings.appLanguage),
                            imageBase64 = userMessage.imageBase64,
                        )
                    }
                    !userMessage.audioBase64.isNullOrBlank() -> {
                        // Speech assessment uses the token from aiSession, not the account token;
                        // the image and chat paths use the account token directly.
                        val handoff = api.aiSession(token)
                        api.speechAssessment(
                            token = handoff.token,
                            message = speechAssessmentPrompt(project, userMessage.content, _state.value.settings.appLanguage),
                            audioBase64 = userMessage.audioBase64,
                            format = userMessage.audioFormat ?: "m4a",
                        )
                    }
                    else -> {
                        val localContext = KnowledgeMemoryEngine.promptContext(
                            hits = KnowledgeMemoryEngine.search(
                                userMessage.content.ifBlank { project.title },
                                project.knowledgeChunks,
                                project.knowledgeSources,
                                3,
                            ),
                        )
                        val messages = listOf(
                            LlmMessage("system", PromptBuilder.teacherSystemPrompt(project, _state.value.settings, localContext)),
                        ) + project.messages.takeLast(10).map { message ->
                            LlmMessage(
                                role = if (message.role == ChatRole.User) "user" else "assistant",
                                content = message.content,
                            )
                        } + LlmMessage("user", userMessage.content)
                        api.chatCompletionBestEffort(token, _state.value.settings.deepSeekModel, messages)
                    }
                }
            }.onFailure { error ->
                _events.tryEmit(remoteAiFailureEvent(error, _state.value.settings.appLanguage))
            }.getOrNull()?.takeIf { it.isNotBlank() }
        }
    }

    private fun imageAssessmentPrompt(project: LearningProject, userText: String, language: AppLanguage): String {
        return language.text(
            """
            你是 Medu 的 AI 老师。请根据图片和用户说明评估学习答案。
            项目：${project.title}
            用户说明：${userText.ifBlank { "用户上传了一张图片答案" }}
            输出：先判断答案/过程质量，再指出一个最重要问题，最后给一个下一步练习。用自然中文，不要 Markdown。
            """.trimIndent(),
            """
            You are Medu's AI teacher. Assess the learner's answer from the image and note.
            Project: ${project.title}
            Learner note: ${userText.ifBlank { "The learner uploaded an image answer" }}
            Output: judge answer/process quality first, then identify one key issue, then give one next practice step. Natural English, no Markdown.
            """.trimIndent(),
        )
    }

    private fun speechAssessmentPrompt(project: LearningProject, userText: String, language: AppLanguage): String {
        return language.text(
            """
            你是 Medu 的 AI 老师。请根据语音和用户说明评估口语/表达。
            项目：${project.title}
            用户说明：${userText.ifBlank { "用户上传了一段语音" }}
            输出：先评估内容清晰度、表达自然度和下一步发音/表达练习。用自然中文，不要 Markdown。
            """.trimIndent(),
            """
            You are Medu's AI teacher. Assess the learner's spoken answer from the audio and note.
            Project: ${project.title}
            Learner note: ${userText.ifBlank { "The learner uploaded a voice recording" }}
            Output: assess clarity, naturalness, and one next pronunciation/expression practice step. Natural English, no Markdown.
            """.trimIndent(),
        )
    }

    internal fun localLearningCard(
        projectId: String,
        topic: String,
        sourceText: String,
        language: AppLanguage,
    ): LearningCard = LearningCardFactory.createCard(topic, sourceText, language).withProjectContext(
        projectId,
        "material",
        topic.ifBlank { sourceText },
        listOf(topic, sourceText),
    )

}
