package cn.fenririx.medu.android.data

import kotlinx.coroutines.flow.MutableStateFlow

// Builds the AI requests and prompts for learning cards and interactive quiz papers, then decodes the replies.
class MeduRepository {
    private val _state: MutableStateFlow<AppPersistedState>

    /**
     * Returns null when the text request yields nothing or the reply cannot be decoded into a
     * card.
     */
    private suspend fun requestAiLearningCard(project: LearningProject, request: LearningCardRequest, preferredFormat: LearningCardFormat?): LearningCard? {
        // The reply language follows the saved app language read at call time, and the same value
        // picks the prompt and decode language.
        val language = _state.value.settings.appLanguage
        val raw = requestAiText(
            listOf(
                LlmMessage("system", language.text("你是一位专业老师，只输出学习卡片 JSON。不要 Markdown，不要代码块，不要解释。", "You are a professional teacher. Output study-card JSON only. No markdown, code fences, or explanation.")),
                LlmMessage("user", learningCardPrompt(project, request, preferredFormat, language)),
            ),
            language = language,
        ) ?: return null
        // The preferred format and language also go to the decoder, alongside the raw reply.
        val decoded = decodeAiLearningCard(raw, preferredFormat, language) ?: return null
        // For Material, a blank topic falls back to the whole source text, so sourceRef can be
        // long. The same value is also used as a domain term below.
        val sourceRef = when (request) {
            is LearningCardRequest.Material -> request.topic.ifBlank { request.sourceText }
            is LearningCardRequest.Detail -> request.fragment
            is LearningCardRequest.Relationship -> "${request.source} -> ${request.target}"
        }
        // These fixed strings are stored as the card's sourceType, one per request variant.
        val sourceTypeText = when (request) {
            is LearningCardRequest.Material -> "material"
            is LearningCardRequest.Detail -> "detail"
            is LearningCardRequest.Relationship -> "relationship"
        }
        // Tags the decoded card with its project and request origin. The domain terms are the
        // project title, the request reference and the generated title, in that order.
        return decoded.withProjectContext(
            projectId = project.id,
            sourceType = sourceTypeText,
            sourceRef = sourceRef,
            domainTerms = listOf(project.title, sourceRef, decoded.title),
            metadata = mapOf("generatedBy" to "remoteAI")
        )
    }

    /**
     * Builds the user prompt in the chosen language. The JSON schema lists the allowed enum names
     * for format, knowledgeType, layout and section type.
     */
    private fun learningCardPrompt(project: LearningProject, request: LearningCardRequest, preferredFormat: LearningCardFormat?, language: AppLanguage): String {
        val requestText = when (request) {
            is LearningCardRequest.Material -> language.text("主题：${request.topic}\n材料：${request.sourceText}", "Topic: ${request.topic}\nMaterial: ${request.sourceText}")
            is LearningCardRequest.Detail -> language.text("请解释这段内容并生成一张可学习卡片：\n${request.fragment}", "Explain this fragment and generate a study card:\n${request.fragment}")
            is LearningCardRequest.Relationship -> language.text(
                "请解释两个认知节点的关系：${request.source} -> ${request.target}。图谱类型：${request.mapKind.localized(language)}",
                "Explain the relationship between two cognitive nodes: ${request.source} -> ${request.target}. Map kind: ${request.mapKind.localized(language)}",
            )
        }
        // With no preferred format, the model is told to pick one. Otherwise it gets the exact
        // enum name to use as the "format" value.
        val formatText = preferredFormat?.let { "preferred format enum name: ${it.name}" } ?: "choose the best format"
        return language.text(
            """
            为 Medu 学习项目生成一张真实、具体、非模板化的学习卡片。
            项目：${project.title}
            目标：${project.goal}
            $requestText

            只输出严格 JSON：
            {
              "title": "string",
              "summary": "string",
              "format": "MindMap | CodeWalkthrough | Vocabulary | Formula | ConceptBreakdown | Procedure | Timeline | Taxonomy | Comparison | CaseStudy | Troubleshooting | CausalChain | Proof | Custom",
              "knowledgeType": "Concept | Procedure | Timeline | Taxonomy | Comparison | Formula | Code | Vocabulary | CaseStudy | Troubleshooting | CausalChain | Proof",
              "layout": "MindMap | StackedSections | FlowSteps | Timeline | TaxonomyTree | ComparisonGrid | CausalChain | ProofSteps",
              "sections": [
                {"title": "string", "content": "string", "type": "KeyPoints | Explanation | Code | Formula | Vocabulary | Examples | Notes | Custom"}
              ],
              "branches": [
                {"title": "string", "points": ["string"]}
              ]
            }
            要求：
            - $formatText
            - 至少 3 个 sections，每个 section 内容要来自主题本身，不要“定义/应用/误区”固定套话
            - summary 用真实老师口吻，2-4 句
            - 全部使用简体中文
            """.trimIndent(),
            """
            Generate a real, specific, non-template study card for Medu.
            Project: ${project.title}
            Goal: ${project.goal}
            $requestText

            Output strict JSON only:
            {
              "title": "string",
              "summary": "string",
              "format": "MindMap | CodeWalkthrough | Vocabulary | Formula | ConceptBreakdown | Procedure | Timeline | Taxonomy | Comparison | CaseStudy | Troubleshooting | CausalChain | Proof | Custom",
              "knowledgeType": "Concept | Procedure | Timeline | Taxonomy | Comparison | Formula | Code | Vocabulary | CaseStudy | Troubleshooting | CausalChain | Proof",
              "layout": "MindMap | StackedSections | FlowSteps | Timeline | TaxonomyTree | ComparisonGrid | CausalChain | ProofSteps",
              "sections": [
                {"title": "string", "content": "string", "type": "KeyPoints | Explanation | Code | Formula | Vocabulary | Examples | Notes | Custom"}
              ],
              "branches": [
                {"title": "string", "points": ["string"]}
              ]
            }
            Requirements:
            - $formatText
            - at least 3 sections grounded in the subject itself, not definition/application/pitfalls templates
            - teacher-like summary in 2-4 sentences
            - use English
            """.trimIndent(),
        )
    }

    /**
     * Returns null when the text request yields nothing. Otherwise the result is whatever
     * decodeAiQuizPaper produces.
     */
    private suspend fun requestAiQuizPaper(
        project: LearningProject,
        difficulty: QuizDifficulty,
        topic: String,
        language: AppLanguage,
    ): InteractiveQuizPaper? {
        // Trimming first means a whitespace-only topic also falls back to the project title. The
        // trimmed value goes to both the prompt and the decoder, so they see the same topic.
        val safeTopic = topic.trim().ifBlank { project.title }
        val raw = requestAiText(
            listOf(
                LlmMessage("system", language.text("你是一位严格但懂教学设计的老师，只输出交互式测验 JSON。", "You are a strict teacher with strong instructional design sense. Output interactive quiz JSON only.")),
                LlmMessage("user", interactiveQuizPrompt(project, difficulty, safeTopic, language)),
            ),
            language = language,
        ) ?: return null
        // Difficulty and topic are passed again so the decoder works from the same inputs as the
        // prompt.
        return decodeAiQuizPaper(raw, project, difficulty, safeTopic, language)
    }

    private fun interactiveQuizPrompt(project: LearningProject, difficulty: QuizDifficulty, topic: String, language: AppLanguage): String {
        // Joined enum names give the model the required order, e.g. "A, B, C" for three kinds. The
        // count demanded in the prompt comes separately from difficulty.questionCount.
        val questionKinds = difficulty.questionKinds.joinToString(", ") { it.name }
        // Caps the textbook reference at 2 books of up to 700 characters each. A blank result
        // becomes "None" in the chosen language, so the prompt line is never left empty.
        val textbookContext = projectTextbookContext(project, maxBooks = 2, maxCharsPerBook = 700).ifBlank { language.text("无", "None") }
        return language.text(
        """
            为学习项目生成一份交互式试卷。
            项目：${project.title}
            目标：${project.goal}
            主题：$topic
            难度：${difficulty.localized(language)}
            题型顺序：$questionKinds
            教材参考：$textbookContext

            只输出严格 JSON：
            {
              "title": "string",
              "questions": [
                {
                  "kind": "single_choice | true_false | short_answer",
                  "prompt": "string",
                  "focusConcept": "string",
                  "conceptId": "string",
                  "dimension": "Fundamentals | Application | Reasoning | Retention | Transfer",
                  "options": ["string"],
                  "correctAnswer": "string",
                  "expectedKeywords": ["string"],
                  "explanation": "string",
                  "scoreWeight": 1.0
                }
              ]
            }
            要求：
            - 总题数必须是 ${difficulty.questionCount} 题，题型顺序严格一致
            - 单选题必须 4 个选项，correctAnswer 必须等于其中一个选项
            - 判断题 correctAnswer 必须是 true 或 false
            - 简答题必须有 2-5 个 expectedKeywords
            - 题目像真实老师出的，不要写模板说明
            """.trimIndent(),
        """
            Generate an interactive quiz paper for a learning project.
            Project: ${project.title}
            Goal: ${project.goal}
            Topic: $topic
            Difficulty: ${difficulty.localized(language)}
            Question kind order: $questionKinds
            Textbook reference: $textbookContext

            Output strict JSON only:
            {
              "title": "string",
              "questions": [
                {
                  "kind": "single_choice | true_false | short_answer",
                  "prompt": "string",
                  "focusConcept": "string",
                  "conceptId": "string",
                  "dimension": "Fundamentals | Application | Reasoning | Retention | Transfer",
                  "options": ["string"],
                  "correctAnswer": "string",
                  "expectedKeywords": ["string"],
                  "explanation": "string",
                  "scoreWeight": 1.0
                }
              ]
            }
            Requirements:
            - exactly ${difficulty.questionCount} questions with the required kind order
            - single-choice questions must have 4 options and correctAnswer must match one option
            - true/false correctAnswer must be true or false
            - short-answer questions must have 2-5 expectedKeywords
            - questions should sound like a real teacher, not template instructions
            """.trimIndent(),
        )
    }

}
