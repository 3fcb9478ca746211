package cn.fenririx.medu.android.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser

class MeduRepository {
    private companion object

    // ── Learning Cards (streaming) ──

    fun streamLearningCardOutline(
        project: LearningProject,
        settings: AppSettings,
        onProgress: (String) -> Unit,
        language: AppLanguage,
    ): String {
        require(project.textbooks.isNotEmpty()) { bundle(language, "需要至少一本教科书。", "Select at least one textbook.") }
        return aiClient.streamChat(
            settings,
            listOf(
                AIMessage("system", "Generate a Chinese learning card outline as JSON only. Include cards with title, subtitle, content, headingLevel, section, sourceBookIds, sourceChunkIds, knowledgeType, cardFormat, layout, imagePrompt, illustration, branches, supplements, sections[{type,title,content}]."),
                AIMessage("user", projectTextbookContext(project, 8, 22000)),
            ),
            onProgress,
        )
    }

    fun generateLearningCardIllustrations(
        cards: List<LearningCard>,
        settings: AppSettings,
    ): List<LearningCard> {
        return cards.map { card ->
            val requested = card.illustrationRequest.trim()
            // An existing request is kept (trimmed). Only a blank one is replaced by a prompt
            // built from the card's own fields.
            val prompt = requested.ifBlank {
                "Create a precise educational diagram for this learning card.\n" +
                    "Topic: ${card.title}\n" +
                    "Knowledge type: ${card.knowledgeType.rawValue}\n" +
                    "Layout: ${card.layout.rawValue}\n" +
                    "Summary: ${card.subtitle}\n" +
                    "Content: ${card.content}\n"
            }
            card.copy(illustrationRequest = prompt)
        }
    }

    fun structureLearningCards(
        markdown: String,
        settings: AppSettings,
        language: AppLanguage,
    ): String = ProgressAction.INFERRING_LAYOUT.asString(language)

    // ── Interactive Quiz ──

    fun generateInteractiveQuiz(
        project: LearningProject,
        settings: AppSettings,
        language: AppLanguage,
    ): InteractiveQuizPaper {
        require(project.textbooks.isNotEmpty()) {
            bundle(language, "需要至少一本教科书。", "Select at least one textbook.")
        }
        val response = aiClient.chat(
            settings,
            listOf(
                AIMessage("system", "Generate a quiz as JSON with 4-6 questions."),
                AIMessage("user", projectTextbookContext(project, 10, 28000)),
            ),
        )
        val qs = quizGenerationInstructions(project.quizConfig)
        // A response that cannot be decoded into a paper becomes AIError.InvalidResponse.
        return decodeInteractiveQuizPaper(response, project, language, qs) ?: throw AIError.InvalidResponse
    }

    fun evaluateInteractiveQuizResponse(
        paper: InteractiveQuizPaper,
        answers: List<QuizAttemptAnswer>,
        language: AppLanguage,
        settings: AppSettings,
    ): QuizAttemptSummary {
        // Scoring here is done locally by InteractiveQuizEvaluator, without any AI request.
        return InteractiveQuizEvaluator.evaluate(paper, answers, language)
    }

    // ── Section Completeness ──

    fun checkLearningCardSectionCompleteness(
        modelId: String,
        markdown: String,
        cardTitle: String,
        cardSubtitle: String,
        existingSections: List<LearningCardSection>,
        language: AppLanguage,
        settings: AppSettings,
        onProgress: (String) -> Unit,
    ): String {
        return aiClient.streamChat(
            settings,
            listOf(AIMessage("user", "Check section completeness for: $cardTitle")),
            onProgress,
        )
    }

    // ── Private helpers ──

    private fun projectTextbookContext(project: LearningProject, maxBooks: Int, maxCharsPerBook: Int): String {
        // Knowledge chunks take priority over whole textbooks. maxBooks also limits the number of
        // chunks, and each entry is cut to maxCharsPerBook characters.
        return if (project.knowledgeChunks.isNotEmpty()) {
            project.knowledgeChunks.take(maxBooks).joinToString("\n\n") {
                bundle(project.language, "片段 ", "Chunk ") + it.id + "\n" + it.text.take(maxCharsPerBook)
            }
        } else {
            project.textbooks.take(maxBooks).joinToString("\n\n") {
                bundle(project.language, "教科书 ", "Textbook ") + it.id + "\n" + it.displayContent.take(maxCharsPerBook)
            }
        }
    }

    private fun decodeAiQuizEvaluation(
        raw: String,
        paper: InteractiveQuizPaper,
        answers: List<QuizAttemptAnswer>,
        language: AppLanguage,
    ): QuizAttemptSummary? {
        val extracted = extractJSONObject(raw) ?: return null
        // Only a malformed payload yields null; later failures propagate.
        val obj = try {
            JsonParser.parseString(extracted).asJsonObject
        } catch (e: Throwable) {
            null
        } ?: return null
        val responseByQuestion = answers.associateBy { it.questionId }
        // Both key spellings are accepted. Items with neither key share the "" key, and for
        // repeated ids the last item wins.
        val payloadByQuestion = obj.objArray("items").associateBy {
            it.optString("questionId") ?: it.optString("question_id") ?: ""
        }
        val results = paper.questions.map { question ->
            val payload = payloadByQuestion[question.id]
            // Each question is scored alone on a one-question copy of the paper. This gives a
            // per-question fallback when the payload lacks that question. It relies on the
            // evaluator returning at least one result.
            val localResult = InteractiveQuizEvaluator
                .evaluate(
                    paper.copy(questions = listOf(question)),
                    listOfNotNull(responseByQuestion[question.id]),
                    language,
                )
                .results
                .first()
            // The model's correctness is clamped to 0..1. If it is missing or not a number, the
            // local evaluator's score is used instead.
            val correctness = payload?.optDouble("correctness")?.coerceIn(0.0, 1.0)
                ?: localResult.correctness
            localResult.copy(
                isCorrect = correctness >= 0.72,
                correctness = correctness,
                feedback = payload?.optString("feedback")
                    ?.takeUnless { it.isBlank() }
                    ?: localResult.feedback,
                explanation = payload?.optString("feedback")
                    ?.takeUnless { it.isBlank() }
                    ?: localResult.explanation,
            )
        }
        // Negative weights count as zero. The total is floored at 1.0, so a paper with no positive
        // weights scores 0 instead of dividing by zero.
        val totalWeight = paper.questions.sumOf { it.scoreWeight.coerceAtLeast(0.0) }
            .coerceAtLeast(1.0)
        val weightedScore = results.zip(paper.questions).sumOf { (result, question) ->
            result.correctness * question.scoreWeight.coerceAtLeast(0.0)
        }
        // Example: weights 2 and 1 with correctness 1.0 and 0.5 give (2 + 0.5) / 3 * 100 = 83.3.
        val score = ((weightedScore / totalWeight) * 100.0).coerceIn(0.0, 100.0)
        val evidence = paper.questions.map { question ->
            val result = results.first { it.questionId == question.id }
            val payload = payloadByQuestion[question.id]
            SkillEvidence(
                dimension = question.dimension,
                difficulty = question.difficulty.assessmentDifficulty,
                correctness = result.correctness,
                reasoningQuality = (payload?.optDouble("reasoning") ?: result.correctness)
                    .coerceIn(0.0, 1.0),
                expressionQuality = if (result.userAnswer.isBlank()) 0.2 else 0.68,
                timeEfficiency = 60.0,
            )
        }
        return QuizAttemptSummary(
            paperId = paper.id,
            correctCount = results.count { it.correctness >= 0.72 },
            totalCount = results.size,
            score = score,
            results = results,
            evidence = evidence,
            aiOverallScore = obj.optDouble("overallScore") ?: obj.optDouble("overall_score") ?: score,
            strengthsCsv = obj.stringArray("strengths").take(3),
            gapsCsv = obj.stringArray("gaps").take(3),
            summary = obj.optString("summary")
                ?: InteractiveQuizEvaluator.evaluate(paper, answers, language).summary,
            difficulty = paper.difficulty,
            topic = paper.topic,
        )
    }

    private fun extractJSONObject(raw: String): String? {
        var s = raw.trim()
        if (s.startsWith("```")) {
            // Only a leading ```json tag (any case) is removed. Other fence tags remain, but they
            // sit before the first brace and are cut off there.
            s = Regex("^```json", RegexOption.IGNORE_CASE).replace(s, "")
                .replace("```", "")
                .trim()
        }
        val start = s.indexOf('{')
        val end = s.lastIndexOf('}')
        // The result runs from the first '{' to the last '}', so text around the object is
        // dropped. Example: "Sure: {\"a\":1} ok" gives {"a":1}. The result is null when there is
        // no '{' or no '}' after it.
        return if (start >= 0 && end >= start) s.substring(start, end + 1) else null
    }

    // ── JSON helpers ──

    private fun JsonObject.optString(name: String): String? {
        val el = get(name) ?: return null
        if (el.isJsonNull) return null
        // Values that are not primitives make asString throw, so they are read as missing. Strings
        // are trimmed.
        return try { el.asString.trim() } catch (e: Throwable) { null }
    }

    private fun JsonObject.optDouble(name: String): Double? {
        val el = get(name) ?: return null
        if (el.isJsonNull) return null
        return try { el.asDouble } catch (e: Throwable) { null }
    }

    private fun JsonObject.objArray(name: String): List<JsonObject> {
        val el = get(name) ?: return emptyList()
        if (!el.isJsonArray) return emptyList()
        return el.asJsonArray.mapNotNull { item ->
            if (item.isJsonObject) item.asJsonObject else null
        }
    }

    private fun JsonObject.stringArray(name: String): List<String> {
        val el = get(name) ?: return emptyList()
        if (!el.isJsonArray) return emptyList()
        return el.asJsonArray.mapNotNull { item ->
            try { item.asString.trim() } catch (e: Throwable) { null }
        }.filter { it.isNotBlank() }
    }

    // ── Enum helpers ──

    private fun normalizedEnumToken(raw: String?): String {
        // Example: "Flow-Steps" and "flow_steps" both become "flowsteps". Null becomes "". Letters
        // outside a-z, such as Chinese, are removed.
        return (raw ?: "").lowercase().replace(Regex("[^a-z0-9]+"), "")
    }

    private fun cardFormat(raw: String?): LearningCardFormat? {
        val token = normalizedEnumToken(raw)
        // An entry matches on either its name or its rawValue once both are normalized. The first
        // match in declaration order wins.
        return LearningCardFormat.entries.firstOrNull { item ->
            normalizedEnumToken(item.name) == token || normalizedEnumToken(item.rawValue) == token
        }
    }

    private fun knowledgeType(raw: String?): KnowledgeType? {
        val token = normalizedEnumToken(raw)
        return KnowledgeType.entries.firstOrNull { item ->
            normalizedEnumToken(item.name) == token || normalizedEnumToken(item.rawValue) == token
        }
    }

    private fun cardLayout(raw: String?): CardLayout? {
        val token = normalizedEnumToken(raw)
        return CardLayout.entries.firstOrNull { item ->
            normalizedEnumToken(item.name) == token || normalizedEnumToken(item.rawValue) == token
        }
    }

    private fun sectionType(raw: String?): LearningCardSectionType? {
        val token = normalizedEnumToken(raw)
        return LearningCardSectionType.entries.firstOrNull { item ->
            normalizedEnumToken(item.name) == token || normalizedEnumToken(item.rawValue) == token
        }
    }

    private fun questionKind(raw: String?): InteractiveQuizQuestionKind? {
        val token = normalizedEnumToken(raw)
        return InteractiveQuizQuestionKind.entries.firstOrNull { item ->
            normalizedEnumToken(item.name) == token || normalizedEnumToken(item.rawValue) == token
        }
    }

    private fun skillDimension(raw: String?): SkillDimension? {
        val token = normalizedEnumToken(raw)
        return SkillDimension.entries.firstOrNull { item ->
            normalizedEnumToken(item.name) == token || normalizedEnumToken(item.rawValue) == token
        }
    }

    private fun defaultFormat(type: KnowledgeType): LearningCardFormat = when (type) {
        KnowledgeType.Procedure -> LearningCardFormat.Procedure
        KnowledgeType.Timeline -> LearningCardFormat.Timeline
        KnowledgeType.Taxonomy -> LearningCardFormat.Taxonomy
        KnowledgeType.Comparison -> LearningCardFormat.Comparison
        KnowledgeType.Formula -> LearningCardFormat.Formula
        KnowledgeType.Code -> LearningCardFormat.CodeWalkthrough
        KnowledgeType.Vocabulary -> LearningCardFormat.Vocabulary
        KnowledgeType.CaseStudy -> LearningCardFormat.CaseStudy
        KnowledgeType.Troubleshooting -> LearningCardFormat.Troubleshooting
        KnowledgeType.CausalChain -> LearningCardFormat.CausalChain
        KnowledgeType.Proof -> LearningCardFormat.Proof
        KnowledgeType.Concept -> LearningCardFormat.ConceptBreakdown
    }

    /**
     * Formats without a dedicated layout fall back to stacked sections.
     */
    private fun fallbackLayoutForFormat(format: LearningCardFormat): CardLayout = when (format) {
        LearningCardFormat.Procedure -> CardLayout.FlowSteps
        LearningCardFormat.Timeline -> CardLayout.Timeline
        LearningCardFormat.Taxonomy -> CardLayout.TaxonomyTree
        LearningCardFormat.Comparison -> CardLayout.ComparisonGrid
        LearningCardFormat.CausalChain -> CardLayout.CausalChain
        LearningCardFormat.Proof -> CardLayout.ProofSteps
        LearningCardFormat.MindMap -> CardLayout.MindMap
        else -> CardLayout.StackedSections
    }

    private fun fallbackBranchesFromSections(
        sections: List<LearningCardSection>,
        fallbackTitle: String,
    ): List<LearningCardBranch> {
        // Only the first 4 sections are used, with up to 4 bullet points each. Leading "-" or "*"
        // is stripped, and lines starting with "$" are skipped.
        return sections.take(4).mapNotNull { section ->
            val supports = section.content
                .lineSequence()
                .map { it.trim().removePrefix("-").removePrefix("*").trim() }
                .filter { it.isNotBlank() && !it.startsWith("$", ignoreCase = false) }
                .take(4)
                .toList()
            // A section with a blank title and no points is dropped. If every section is dropped,
            // one placeholder branch is returned instead.
            if (section.title.isBlank() && supports.isEmpty()) return@mapNotNull null
            LearningCardBranch(title = section.title.ifBlank { fallbackTitle }, points = supports)
        }.ifEmpty { listOf(LearningCardBranch(title = fallbackTitle, points = listOf("Core knowledge should be interpreted in context."))) }
    }

    private fun defaultTopic(language: AppLanguage): String =
        bundle(language, "数据库系统", "Database Systems")
}
