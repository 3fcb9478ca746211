/*
 * Builds quiz papers from fixed bilingual templates. Each public createPaper assigns every
 * question slot a kind, a skill dimension and a focus concept, taking each one by its index modulo
 * the list size. fallbackQuestion then fills the template for that kind. The project overload
 * first gathers concepts from the topic, the knowledge units, the saved cards and the project
 * title. Multiple-choice options are rotated by question index instead of shuffled randomly.
 * normalizedBooleanToken maps typed English or Chinese yes/no answers onto the same "true"/"false"
 * tokens the true-false template stores as its answers.
 */
package cn.fenririx.medu.android.data

import java.text.Normalizer
import java.util.Locale

object InteractiveQuizFactory {
    /**
     * Title-only overload: count is clamped to 1..12, so 20 gives 12 questions and 0 gives one.
     * Kinds rotate MultipleChoice, TrueFalse, ShortAnswer. Every question uses the title itself as
     * its concept, with no concept id, at Medium difficulty.
     */
    fun createPaper(
        projectTitle: String,
        preset: ProjectScoringPreset,
        language: AppLanguage,
        count: Int = 5
    ): InteractiveQuizPaper {
        // An empty preset falls back to all SkillDimension entries, so the index-modulo-size
        // lookup below has dimensions to pick from.
        val dimensions = preset.dimensionsByWeight().ifEmpty { SkillDimension.entries }
        val kinds = listOf(
            InteractiveQuizQuestionKind.MultipleChoice,
            InteractiveQuizQuestionKind.TrueFalse,
            InteractiveQuizQuestionKind.ShortAnswer
        )
        val generated = (0 until count.coerceIn(1, 12)).map { index ->
            val dimension = dimensions[index % dimensions.size]
            // The 0.1 floor keeps a dimension the preset weights at zero or below from producing a
            // question worth nothing.
            fallbackQuestion(
                kind = kinds[index % kinds.size],
                focusConcept = projectTitle,
                conceptId = null,
                dimension = dimension,
                difficulty = QuizDifficulty.Medium,
                scoreWeight = preset.weight(dimension).coerceAtLeast(0.1),
                language = language,
                stableIndex = index
            )
        }
        return InteractiveQuizPaper(
            projectTitle = projectTitle,
            title = language.text("${projectTitle}测验", "$projectTitle Quiz"),
            difficulty = QuizDifficulty.Medium,
            topic = projectTitle,
            questions = generated
        )
    }

    /**
     * Question count and kinds come from difficulty.questionKinds. A blank or whitespace-only
     * topic is replaced by the project title, for both the concepts and the paper title.
     */
    fun createPaper(
        project: LearningProject,
        difficulty: QuizDifficulty,
        topic: String,
        language: AppLanguage
    ): InteractiveQuizPaper {
        val cleanTopic = topic.trim().ifBlank { project.title }
        val dimensions = project.scoringPreset.dimensionsByWeight().ifEmpty { SkillDimension.entries }
        val concepts = fallbackConcepts(project, cleanTopic, difficulty.questionCount)
        // If questionKinds is longer than the concept list, the concept index wraps, so concepts
        // repeat in order.
        val questions = difficulty.questionKinds.mapIndexed { index, kind ->
            val concept = concepts[index % concepts.size]
            val dimension = dimensions[index % dimensions.size]
            fallbackQuestion(
                kind = kind,
                focusConcept = concept.first,
                conceptId = concept.second,
                dimension = dimension,
                difficulty = difficulty,
                scoreWeight = project.scoringPreset.weight(dimension).coerceAtLeast(0.1),
                language = language,
                stableIndex = index
            )
        }
        return InteractiveQuizPaper(
            projectTitle = project.title,
            title = language.text("${cleanTopic}测验", "$cleanTopic Quiz"),
            difficulty = difficulty,
            topic = cleanTopic,
            questions = questions
        )
    }

    /**
     * Concepts go in this order: topic, knowledge units (lowest confidence first, ties broken by
     * lowercase name), saved cards, project title. Each is a name paired with its source id, null
     * for topic and title.
     */
    private fun fallbackConcepts(
        project: LearningProject,
        topic: String,
        neededCount: Int
    ): List<Pair<String, String?>> {
        val concepts = mutableListOf<Pair<String, String?>>()
        appendConcept(concepts, topic)
        project.knowledgeUnits
            .sortedWith(compareBy<KnowledgeUnit> { it.confidence }.thenBy { it.name.lowercase() })
            .forEach { unit -> appendConcept(concepts, unit.name, unit.id) }
        project.savedCards.forEach { card -> appendConcept(concepts, card.title, card.id) }
        appendConcept(concepts, project.title)
        // Pad by cycling through the concepts collected so far.
        val source = concepts.toList().ifEmpty { listOf(project.title to null) }
        while (concepts.size < neededCount) {
            concepts.add(source[concepts.size % source.size])
        }
        // At least one element is requested, even when neededCount is zero or negative.
        return concepts.take(neededCount.coerceAtLeast(1))
    }

    private fun appendConcept(
        concepts: MutableList<Pair<String, String?>>,
        name: String,
        id: String? = null
    ) {
        val cleaned = name.trim()
        if (cleaned.isBlank()) return
        // Matching ignores case and the first entry wins with its id. A saved card titled like the
        // topic therefore keeps the topic's null id.
        if (concepts.any { it.first.equals(cleaned, ignoreCase = true) }) return
        concepts.add(cleaned to id)
    }

    /**
     * Every kind carries the same keyword list, derived from the concept text, plus the caller's
     * dimension, difficulty and weight.
     */
    private fun fallbackQuestion(
        kind: InteractiveQuizQuestionKind,
        focusConcept: String,
        conceptId: String?,
        dimension: SkillDimension,
        difficulty: QuizDifficulty,
        scoreWeight: Double,
        language: AppLanguage,
        stableIndex: Int
    ): InteractiveQuizQuestion {
        val keywords = keywordFallbacks(focusConcept)
        return when (kind) {
            // The correct text starts first and is then rotated by stableIndex. Index 0 leaves it
            // first, while index 5 (offset 5%4=1) moves it last. correctAnswer stores the text,
            // not the position.
            InteractiveQuizQuestionKind.MultipleChoice -> {
                val answer = language.text(
                    "先说清它的核心定义、适用边界和判断依据",
                    "Clarify its core definition, boundary, and judgment cue first"
                )
                InteractiveQuizQuestion(
                    prompt = language.text(
                        "关于「${focusConcept}」，下面哪种处理最稳妥？",
                        "Which approach is the most reliable for \"$focusConcept\"?"
                    ),
                    kind = kind,
                    dimension = dimension,
                    difficulty = difficulty,
                    focusConcept = focusConcept,
                    conceptId = conceptId,
                    options = stableShuffled(
                        listOf(
                            answer,
                            language.text(
                                "默认它适用于所有场景，不必看条件",
                                "Assume it applies everywhere without checking conditions"
                            ),
                            language.text(
                                "只记术语，不需要联系题目目标",
                                "Memorize the term only without tying it to the task goal"
                            ),
                            language.text(
                                "先跳过前提，直接套最终结论",
                                "Skip prerequisites and jump straight to the final conclusion"
                            )
                        ),
                        stableIndex
                    ),
                    correctAnswer = answer,
                    expectedKeywords = keywords,
                    explanation = language.text(
                        "把这个概念的定义、边界和使用条件一起说出来。",
                        "State the concept's definition, boundary, and usage condition together."
                    ),
                    scoreWeight = scoreWeight
                )
            }
            // The statement always describes skipping prerequisites, so the answer is always
            // "false". The options are the two tokens normalizedBooleanToken returns.
            InteractiveQuizQuestionKind.TrueFalse -> {
                InteractiveQuizQuestion(
                    prompt = language.text(
                        "判断：理解「${focusConcept}」时，可以不看前提条件，直接套结果。",
                        "True or false: you can apply \"$focusConcept\" directly without checking prerequisites."
                    ),
                    kind = kind,
                    dimension = dimension,
                    difficulty = difficulty,
                    focusConcept = focusConcept,
                    conceptId = conceptId,
                    options = listOf("true", "false"),
                    correctAnswer = "false",
                    expectedKeywords = keywords,
                    explanation = language.text(
                        "先补上前提条件和适用边界。",
                        "Bring back the prerequisites and applicability boundary."
                    ),
                    scoreWeight = scoreWeight
                )
            }
            // Open question with no options and a null correctAnswer. Only expectedKeywords and
            // the explanation describe what a good answer contains.
            InteractiveQuizQuestionKind.ShortAnswer -> {
                InteractiveQuizQuestion(
                    prompt = language.text(
                        "请用 2-3 句说明「${focusConcept}」是什么，并补一个你会如何判断它能不能用的场景。",
                        "In 2-3 sentences, explain what \"$focusConcept\" is and add one scenario showing how you would judge whether it applies."
                    ),
                    kind = kind,
                    dimension = dimension,
                    difficulty = difficulty,
                    focusConcept = focusConcept,
                    conceptId = conceptId,
                    options = emptyList(),
                    correctAnswer = null,
                    expectedKeywords = keywords,
                    explanation = language.text(
                        "回答里最好同时出现核心含义、判断条件和一个场景。",
                        "Try to include the core meaning, a judgment condition, and one scenario."
                    ),
                    scoreWeight = scoreWeight
                )
            }
        }
    }

    /**
     * The input is trimmed and lowercased with Locale.ROOT. Null becomes an empty string and
     * yields null, as does any unlisted word. For example, " Yes " gives "true" and "错" gives
     * "false".
     */
    fun normalizedBooleanToken(raw: String?): String? {
        return when (raw?.trim()?.lowercase(Locale.ROOT).orEmpty()) {
            "true", "t", "yes", "正确", "对", "是" -> "true"
            "false", "f", "no", "错误", "错", "否" -> "false"
            else -> null
        }
    }

    /**
     * The text is lowercased and NFD-decomposed, and its combining marks are removed. It is split
     * on runs of anything but letters and digits. Pieces shorter than two characters are dropped,
     * and the first three distinct ones are kept. "Café au lait" gives cafe, au, lait. "Newton's
     * 2nd law" gives newton, 2nd, law (the lone "s" is dropped). Unspaced Chinese stays one token.
     */
    private fun keywordFallbacks(concept: String): List<String> {
        return Normalizer.normalize(concept.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .split("[^\\p{L}\\p{Nd}]+".toRegex())
            .map { it.trim() }
            .filter { it.length >= 2 }
            .distinct()
            .take(3)
    }

    /**
     * Deterministic rotation, not a shuffle: values from position seed % size come first, then the
     * ones that wrapped around. Callers pass list indexes, which are non-negative.
     */
    private fun <T> stableShuffled(values: List<T>, seed: Int): List<T> {
        if (values.isEmpty()) return values
        val offset = seed % values.size
        return values.drop(offset) + values.take(offset)
    }
}
