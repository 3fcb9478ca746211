package cn.fenririx.medu.android.data

import android.app.Application
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part 7 of 10 of the MeduRepository class. It holds the remote AI calls
// for quiz grading, project review and generic chat text, and the decoders that turn the
// JSON answered by the AI into learning cards and interactive quiz papers.
// Members used here, declared in other parts:
//   private fun decodeAiQuizEvaluation(raw: String, paper: InteractiveQuizPaper, answers: List<QuizAttemptAnswer>, language: AppLanguage): QuizAttemptSummary?
//   private fun extractJSONObject(raw: String): String?
//   private fun JsonObject.optString(name: String): String?
//   private fun JsonObject.optDouble(name: String): Double?
//   private fun JsonObject.objArray(name: String): List<JsonObject>
//   private fun JsonObject.stringArray(name: String): List<String>
//   private fun cardFormat(raw: String?): LearningCardFormat?
//   private fun knowledgeType(raw: String?): KnowledgeType?
//   private fun cardLayout(raw: String?): CardLayout?
//   private fun sectionType(raw: String?): LearningCardSectionType?
//   private fun questionKind(raw: String?): InteractiveQuizQuestionKind?
//   private fun skillDimension(raw: String?): SkillDimension?
//   private fun KnowledgeType.defaultFormat(): LearningCardFormat
//   private fun fallbackLayoutForFormat(format: LearningCardFormat): CardLayout
//   private fun fallbackBranchesFromSections(sections: List<LearningCardSection>, fallbackTitle: String): List<LearningCardBranch>
//   private fun remoteAiFailureEvent(error: Throwable, language: AppLanguage): String
class MeduRepository(
    application: Application,
    private val api: MeduApi = MeduApi(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    data class BeginDeepResearchResult(
        val project: LearningProject,
        val run: DeepResearchRun,
    )

    private companion object

    private suspend fun requestAiQuizEvaluation(
        project: LearningProject,
        paper: InteractiveQuizPaper,
        answers: List<QuizAttemptAnswer>,
        language: AppLanguage,
    ): QuizAttemptSummary? {
        val answerLines = answers.joinToString("\n") { answer ->
            val question = paper.questions.firstOrNull { it.id == answer.questionId }
            buildString {
                append("questionId=")
                append(answer.questionId)
                append("; dimension=")
                // If the answer's question is not in the paper, its id stands in for both
                // dimension and prompt, so the line keeps the same shape for the grader.
                append(question?.dimension?.name ?: answer.questionId)
                append("; prompt=")
                append(question?.prompt ?: answer.questionId)
                append("; answer=")
                append(answer.answer)
            }
        }
        val raw =
            requestAiText(
                messages =
                    listOf(
                        LlmMessage(
                            role = "system",
                            content =
                                language.text(
                                    zh = "你是一位严格但公平的老师，只输出测验评分 JSON。",
                                    en = "You are a strict but fair teacher. Output quiz grading JSON only.",
                                ),
                        ),
                        LlmMessage(
                            role = "user",
                            content =
                                language.text(
                                    zh = """
                    请按真实回答批改这份测验。
                    项目：${project.title}
                    主题：${paper.topic}
                    题目与学生回答：
                    $answerLines

                    只输出严格 JSON：
                    {
                      "summary": "string",
                      "overallScore": 0,
                      "strengths": ["string"],
                      "gaps": ["string"],
                      "items": [
                        {"questionId": "string", "correctness": 0.0, "reasoning": 0.0, "feedback": "string"}
                      ]
                    }
                    要求 correctness/reasoning 范围 0...1；必须按真实回答给分，不要默认高分。
                    """.trimIndent(),
                                    en = """
                    Grade this quiz from the real answers.
                    Project: ${project.title}
                    Topic: ${paper.topic}
                    Questions and answers:
                    $answerLines

                    Output strict JSON only:
                    {
                      "summary": "string",
                      "overallScore": 0,
                      "strengths": ["string"],
                      "gaps": ["string"],
                      "items": [
                        {"questionId": "string", "correctness": 0.0, "reasoning": 0.0, "feedback": "string"}
                      ]
                    }
                    correctness/reasoning must be 0...1; grade from real answers only.
                    """.trimIndent(),
                                ),
                        ),
                    ),
                language = language,
            ) ?: return null
        // Returns null when no text came back or when the reply can't be decoded into a summary.
        return decodeAiQuizEvaluation(raw, paper, answers, language)
    }

    private suspend fun requestAiProjectEvaluation(
        project: LearningProject,
        language: AppLanguage,
    ): String? {
        // Only the last six messages go into the prompt, or fewer if the project has fewer.
        val recentText =
            project.messages
                .takeLast(6)
                .joinToString("\n") { message ->
                    "${message.role}: ${message.body}"
                }
        val raw =
            requestAiText(
                messages =
                    listOf(
                        LlmMessage(
                            role = "system",
                            content =
                                language.text(
                                    zh = "你是学习项目分析师，用真实老师口吻输出 2-4 句项目状态评估。",
                                    en = "You are a learning-project analyst. Output a 2-4 sentence project review in a natural teacher voice.",
                                ),
                        ),
                        LlmMessage(
                            role = "user",
                            content =
                                language.text(
                                    zh =
                                        "项目：${project.title}\n目标：${project.goal}\n当前等级：${project.profile.level.rawValue} ${
                                            project.profile.overallScore.toInt()
                                        }/100\n最近消息：$recentText\n请指出当前最该练的一点和下一步。",
                                    en =
                                        "Project: ${project.title}\nGoal: ${project.goal}\nCurrent level: ${project.profile.level.rawValue} ${
                                            project.profile.overallScore.toInt()
                                        }/100\nRecent messages: $recentText\nName the most important next practice point and the next step.",
                                ),
                        ),
                    ),
                language = language,
            )
        return raw
    }

    private suspend fun requestAiText(
        messages: List<LlmMessage>,
        language: AppLanguage,
    ): String? =
        withContext(ioDispatcher) {
            // Without a session token no request is sent, and no failure event is emitted.
            val token = _account.value.session?.token ?: return@withContext null
            val requestResult: Result<String?>
            try {
                val raw: String? = api.chatCompletionBestEffort(token, _state.value.settings.deepSeekModel, messages)
                requestResult = Result.success(raw)
            } catch (error: Throwable) {
                requestResult = Result.failure(error)
            }
            // Only thrown errors produce a user-facing event. A null or blank reply returns null
            // silently.
            requestResult.exceptionOrNull()?.let { error ->
                _events.tryEmit(remoteAiFailureEvent(error, language))
            }
            // A blank reply is treated the same as no reply, so callers only ever get null or
            // non-blank text.
            requestResult.getOrNull()?.takeIf { it.isNotBlank() }
        }

    private fun decodeAiLearningCard(
        raw: String,
        preferredFormat: LearningCardFormat?,
        language: AppLanguage,
    ): LearningCard? {
        // A reply with no JSON object in it yields no card. Parse errors, including JSON that
        // isn't an object, also give null.
        val jsonText = extractJSONObject(raw) ?: return null
        val json: JsonObject
        try {
            json = JsonParser.parseString(jsonText).asJsonObject
        } catch (error: Throwable) {
            return null
        }

        // Title and summary are required. Missing or blank values reject the card instead of
        // producing an empty one.
        val title = json.optString("title")?.takeIf { it.isNotBlank() } ?: return null
        val summary = json.optString("summary")?.takeIf { it.isNotBlank() } ?: return null
        // The format comes from the AI first, then the caller's preference, then a default guessed
        // from the title and summary. It never uses the knowledge type decoded below.
        val format =
            cardFormat(json.optString("format")) ?: preferredFormat
                ?: LearningCardFactory.knowledgeTypeFor(
                    seed = "$title $summary",
                ).defaultFormat()
        val knowledgeType =
            knowledgeType(json.optString("knowledgeType") ?: json.optString("knowledge_type"))
                ?: LearningCardFactory.knowledgeTypeFor(seed = "$title $summary")
        val sections =
            buildList {
                json.objArray("sections").forEach { item ->
                    val sectionTitle = item.optString("title")?.takeIf { it.isNotBlank() }
                    val sectionContent = item.optString("content")?.takeIf { it.isNotBlank() }
                    // Sections missing a title or content are dropped. An unknown type becomes
                    // Custom.
                    if (sectionTitle != null && sectionContent != null) {
                        add(
                            LearningCardSection(
                                title = sectionTitle,
                                content = sectionContent,
                                type = sectionType(item.optString("type")) ?: LearningCardSectionType.Custom,
                            ),
                        )
                    }
                }
            }.ifEmpty {
                // When no section survives, the summary becomes a single Key Points section, so
                // sections is never empty.
                listOf(
                    LearningCardSection(
                        title = language.text(zh = "关键点", en = "Key Points"),
                        content = summary,
                        type = LearningCardSectionType.KeyPoints,
                    ),
                )
            }
        val branches =
            buildList {
                json.objArray("branches").forEach { item ->
                    val branchTitle = item.optString("title")?.takeIf { it.isNotBlank() } ?: return@forEach
                    val points =
                        item.stringArray("points").ifEmpty {
                            listOfNotNull(item.optString("content"))
                        }
                    add(LearningCardBranch(title = branchTitle, points = points))
                }
            }.ifEmpty { fallbackBranchesFromSections(sections, title) }

        return LearningCard(
            title = title,
            summary = summary,
            format = format,
            knowledgeType = knowledgeType,
            sections = sections,
            branches = branches,
            layout = cardLayout(json.optString("layout")) ?: fallbackLayoutForFormat(format),
            metadata =
                mapOf(
                    "renderer" to format.rawValue,
                    "generatedBy" to "remoteAI",
                ),
        )
    }

    private fun decodeAiQuizPaper(
        raw: String,
        project: LearningProject,
        difficulty: QuizDifficulty,
        topic: String,
        language: AppLanguage,
    ): InteractiveQuizPaper? {
        val jsonText = extractJSONObject(raw) ?: return null
        val json: JsonObject
        try {
            json = JsonParser.parseString(jsonText).asJsonObject
        } catch (error: Throwable) {
            return null
        }

        // An empty preset falls back to every SkillDimension, so the modulo below never divides by
        // zero.
        val dimensions = project.scoringPreset.dimensionsByWeight().ifEmpty { SkillDimension.entries }
        val questions =
            buildList {
                // The cut to questionCount happens before validation, so questions past that count
                // are never looked at, even when earlier ones get skipped.
                val rawQuestions = json.objArray("questions").take(difficulty.questionCount)
                rawQuestions.forEachIndexed { index, item ->
                    val kind =
                        questionKind(item.optString("kind"))
                            ?: difficulty.questionKinds.getOrNull(index)
                            ?: InteractiveQuizQuestionKind.ShortAnswer
                    val prompt = item.optString("prompt")?.takeIf { it.isNotBlank() } ?: return@forEachIndexed
                    val dimension =
                        skillDimension(item.optString("dimension"))
                            ?: dimensions.getOrElse(index % dimensions.size) { dimensions.first() }
                    val options = item.stringArray("options")
                    val correctAnswer =
                        item.optString("correctAnswer") ?: item.optString("correct_answer")
                    // A multiple-choice question needs at least two options and a non-blank
                    // correct answer, or it is skipped. Other kinds are kept even with no options
                    // or answer.
                    if (kind == InteractiveQuizQuestionKind.MultipleChoice && (options.size < 2 || correctAnswer.isNullOrBlank())) {
                        return@forEachIndexed
                    }
                    add(
                        InteractiveQuizQuestion(
                            prompt = prompt,
                            kind = kind,
                            dimension = dimension,
                            difficulty = difficulty,
                            focusConcept = item.optString("focusConcept") ?: item.optString("focus_concept") ?: topic,
                            conceptId = item.optString("conceptId") ?: item.optString("conceptID") ?: item.optString("concept_id"),
                            options = if (kind == InteractiveQuizQuestionKind.TrueFalse) listOf("true", "false") else options,
                            correctAnswer =
                                if (kind == InteractiveQuizQuestionKind.TrueFalse) {
                                    // The answer is normalized to a boolean token when possible,
                                    // otherwise lowercased so it can match the fixed options. It
                                    // stays null when no answer was given.
                                    InteractiveQuizFactory.normalizedBooleanToken(correctAnswer)
                                        ?: correctAnswer?.lowercase()
                                } else {
                                    correctAnswer
                                },
                            expectedKeywords = item.stringArray("expectedKeywords").ifEmpty { item.stringArray("expected_keywords") },
                            explanationHint =
                                item.optString("explanation") ?: item.optString("explanationHint") ?: item.optString("explanation_hint").orEmpty(),
                            scoreWeight = item.optDouble("scoreWeight") ?: item.optDouble("score_weight") ?: project.scoringPreset.weight(dimension).coerceAtLeast(0.1),
                        ),
                    )
                }
            }

        // Any question dropped above makes the whole paper fail. The input was already cut to
        // questionCount, so spare valid questions never fill the gap. For example, with
        // questionCount 5 and six returned questions where the second has a blank prompt, only
        // four survive and the result is null.
        if (questions.size < difficulty.questionCount) return null
        return InteractiveQuizPaper(
            projectTitle = project.title,
            title = json.optString("title")?.takeIf { it.isNotBlank() } ?: language.text(zh = "${topic}测验", en = "$topic Quiz"),
            difficulty = difficulty,
            topic = topic,
            questions = questions,
        )
    }

}
