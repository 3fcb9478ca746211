/*
 * Grades quiz answers and turns them into per-question results and an attempt summary. Both
 * immediateFeedback and evaluate go through itemResult. itemResult gives each question a
 * correctness from 0 to 1 according to its kind, and feedbackFor then picks the text for it.
 * evaluate adds those results up into a count of correct answers, a weighted percent, skill
 * evidence, strengths, gaps and a summary sentence. The object holds no state, so its output
 * depends only on its arguments.
 */
package cn.fenririx.medu.android.data

object InteractiveQuizEvaluator {
    fun immediateFeedback(
        question: InteractiveQuizQuestion,
        rawAnswer: String,
        language: AppLanguage
    ): InteractiveQuizImmediateFeedback {
        // isPositive uses the same threshold as the isCorrect flag that itemResult sets, so the
        // instant verdict matches the one evaluate records.
        val result = itemResult(question, rawAnswer, language)
        return InteractiveQuizImmediateFeedback(
            isPositive = result.correctness >= CORRECT_THRESHOLD,
            message = result.feedback
        )
    }

    fun evaluate(
        paper: InteractiveQuizPaper,
        answers: List<QuizAttemptAnswer>,
        language: AppLanguage = AppLanguage.SimplifiedChinese
    ): QuizAttemptSummary {
        // If one question has several answers, associateBy keeps the last one. A question with no
        // answer is graded as an empty string, which scores 0.0 for every kind.
        val answerByQuestionId = answers.associateBy { it.questionId }
        val itemResults = paper.questions.map { question ->
            itemResult(
                question = question,
                rawAnswer = answerByQuestionId[question.id]?.answer.orEmpty(),
                language = language
            )
        }
        val correctCount = itemResults.count { it.correctness >= CORRECT_THRESHOLD }
        // Negative weights count as zero. When no question carries weight the divisor is 1.0, which
        // avoids dividing by zero, and the score is then 0.
        val weightSum = paper.questions.sumOf { it.scoreWeight.coerceAtLeast(0.0) }.takeIf { it > 0.0 } ?: 1.0
        // Pairing by position is correct because itemResults was built by mapping paper.questions
        // in order. For example, weights 2 and 1 with correctness 1.0 and 0.5 earn 2.5 of 3, which
        // gives 83.3%.
        val earnedWeight = itemResults.zip(paper.questions).sumOf { (result, question) ->
            result.correctness * question.scoreWeight.coerceAtLeast(0.0)
        }
        val scorePercent = ((earnedWeight / weightSum) * 100.0).coerceIn(0.0, 100.0)
        val skillEvidence = paper.questions.map { question ->
            val item = itemResults.first { it.questionId == question.id }
            SkillEvidence(
                dimension = question.dimension,
                difficulty = question.difficulty.assessmentDifficulty,
                correctness = item.correctness,
                reasoning = when (question.kind) {
                    // Short answers pass on their graded correctness. Other kinds get a fixed 0.78
                    // or 0.38 depending on isCorrect. Confidence is lower only for blank answers,
                    // and response time is a fixed 60 seconds.
                    InteractiveQuizQuestionKind.ShortAnswer -> item.correctness
                    else -> if (item.isCorrect) 0.78 else 0.38
                },
                confidence = if (item.userAnswer.isBlank()) 0.2 else 0.62,
                responseSeconds = 60.0
            )
        }
        // Strengths need 0.78 and gaps are below 0.68, so an item scoring from 0.68 up to just
        // under 0.78 appears in neither list. distinct runs before take(3), so repeated labels do
        // not use up slots. When focusConcept is blank, the label falls back to the localized
        // dimension.
        val strengths = itemResults
            .filter { it.correctness >= 0.78 }
            .map {
                language.text(
                    zh = "「${it.focusConcept.ifBlank { it.dimension.localized(language) }}」判断比较稳",
                    en = "\"${it.focusConcept.ifBlank { it.dimension.localized(language) }}\" is relatively stable"
                )
            }
            .distinct()
            .take(3)
        val weakPoints = itemResults
            .filter { it.correctness < 0.68 }
            .map {
                language.text(
                    zh = "「${it.focusConcept.ifBlank { it.dimension.localized(language) }}」还需要补定义或边界",
                    en = "\"${it.focusConcept.ifBlank { it.dimension.localized(language) }}\" still needs clearer definition or boundary"
                )
            }
            .distinct()
            .take(3)
        // The summary text is chosen from three bands of the percent: 85 and above, 65 and above,
        // and the rest.
        val summary = when {
            scorePercent >= 85.0 -> language.text(
                zh = "这份试卷完成得很稳，核心概念和判断依据都比较清楚。",
                en = "You handled this paper steadily, with clear concept understanding and judgment cues."
            )

            scorePercent >= 65.0 -> language.text(
                zh = "这轮测验已经有比较完整的主线，但部分题目的边界判断还不够稳。",
                en = "This run shows a workable main line, but some boundary judgments are still shaky."
            )

            else -> language.text(
                zh = "这轮更像是把薄弱点照出来了，下一步适合先补定义、条件和典型误区。",
                en = "This run mainly surfaced the weak spots. The next step is to reinforce definitions, conditions, and common pitfalls."
            )
        }
        // overallScore is reported as the same value as scorePercent.
        return QuizAttemptSummary(
            paperId = paper.id,
            totalCount = paper.questions.size,
            correctCount = correctCount,
            scorePercent = scorePercent,
            overallScore = scorePercent,
            results = itemResults,
            evidence = skillEvidence,
            strengths = strengths,
            gaps = weakPoints,
            summary = summary,
            difficulty = paper.difficulty,
            topic = paper.topic
        )
    }

    private fun itemResult(
        question: InteractiveQuizQuestion,
        rawAnswer: String,
        language: AppLanguage
    ): QuizAttemptItemResult {
        // The trimmed answer is used for grading and is also the value stored as userAnswer.
        val userAnswer = rawAnswer.trim()
        val correctness = when (question.kind) {
            // This is an exact match that ignores case. A null correctAnswer compares as empty,
            // and since a blank answer is rejected first, such a question can never be answered
            // correctly.
            InteractiveQuizQuestionKind.MultipleChoice -> if (
                userAnswer.isNotBlank() && userAnswer.equals(question.correctAnswer.orEmpty(), ignoreCase = true)
            ) {
                1.0
            } else {
                0.0
            }

            InteractiveQuizQuestionKind.TrueFalse -> {
                // When the boolean normalizer gives null for either side, that side falls back to
                // its lowercased text, so two unrecognised tokens still match if they are the same
                // word.
                val normalizedUser = InteractiveQuizFactory.normalizedBooleanToken(userAnswer)
                    ?: userAnswer.lowercase()
                val normalizedCorrect = InteractiveQuizFactory.normalizedBooleanToken(question.correctAnswer)
                    ?: question.correctAnswer.orEmpty().lowercase()
                if (normalizedUser.isNotBlank() && normalizedUser == normalizedCorrect) 1.0 else 0.0
            }

            InteractiveQuizQuestionKind.ShortAnswer -> shortAnswerCorrectness(question, userAnswer)
        }
        val feedback = feedbackFor(question, correctness, language)
        return QuizAttemptItemResult(
            questionId = question.id,
            prompt = question.prompt,
            userAnswer = userAnswer,
            correctAnswer = question.correctAnswer,
            isCorrect = correctness >= CORRECT_THRESHOLD,
            feedback = feedback,
            dimension = question.dimension,
            kind = question.kind,
            focusConcept = question.focusConcept,
            conceptId = question.conceptId,
            correctness = correctness,
            explanation = feedback
        )
    }

    /**
     * The three parts of the score are the keyword share times 0.55, a base of 0.25, and a length
     * boost from 0.15 to 0.3. A non-blank answer therefore ranges from 0.4 to 0.92. For example, 2
     * of 4 keywords in a 60-character answer gives 0.5 times 0.55 plus 0.25 plus 0.3, which is
     * 0.825.
     */
    private fun shortAnswerCorrectness(question: InteractiveQuizQuestion, answer: String): Double {
        if (answer.isBlank()) {
            return 0.0
        }
        val lowercaseAnswer = answer.lowercase()
        val expectedKeywords = question.expectedKeywords
            .map { it.lowercase() }
            .filter { it.isNotBlank() }
        // This is a substring check, so a keyword also counts when it appears inside a longer
        // word.
        val matchedKeywordCount = expectedKeywords.count { lowercaseAnswer.contains(it) }
        // With no keywords the share is fixed at 0.55. The answer then scores from 0.7025 to
        // 0.8525 and passes 0.72 once it reaches 21 characters.
        val keywordScore = if (expectedKeywords.isEmpty()) {
            0.55
        } else {
            matchedKeywordCount.toDouble() / expectedKeywords.size.coerceAtLeast(1)
        }
        // The boost reaches its 0.3 cap at 36 characters.
        val lengthBoost = (answer.length / 120.0).coerceIn(0.15, 0.3)
        return (keywordScore * 0.55 + 0.25 + lengthBoost).coerceIn(0.2, 0.92)
    }

    private fun feedbackFor(
        question: InteractiveQuizQuestion,
        correctness: Double,
        language: AppLanguage
    ): String {
        return when (question.kind) {
            // A short answer at 0.78 or above gets generic praise. From 0.56 up to just under 0.78
            // it shows the question's own explanation, and below that it gets a prompt to rebuild
            // the definition.
            InteractiveQuizQuestionKind.ShortAnswer -> when {
                correctness >= 0.78 -> language.text(
                    zh = "回答方向是对的，核心概念已经说出来了，可以再补一句边界或适用条件。",
                    en = "The direction is right and the core concept is present. Add one more sentence on boundary or applicability."
                )

                correctness >= 0.56 -> question.explanation
                else -> language.text(
                    zh = "这题还停留在很粗的印象层，先补核心定义，再补什么时候能用。",
                    en = "This answer is still at a rough-impression level. Add the core definition first, then when it applies."
                )
            }

            else -> if (correctness >= CORRECT_THRESHOLD) {
                language.text(
                    zh = "这题判断正确，继续保持这个节奏。",
                    en = "Correct call. Keep this pace."
                )
            } else {
                language.text(
                    zh = "这题偏掉了，回到概念定义和适用条件再看一次。",
                    en = "This one drifted off. Recheck the concept definition and applicability condition."
                )
            }
        }
    }

    /**
     * This threshold is shared by isCorrect, correctCount, immediate feedback and the feedback for
     * non-short-answer questions.
     */
    private const val CORRECT_THRESHOLD = 0.72
}
