/*
 * Turns a project title and a free-text self-assessment into a seeded learning project, using
 * keyword matching and regexes rather than any model call. makeProjectSeed joins title and
 * self-assessment into one signal string and derives from it a scoring preset, a baseline score, a
 * domain label and opening module names. The learner profile fields come from scans of the
 * self-assessment alone. Textbooks are then indexed through KnowledgeMemoryEngine, and an
 * assistant opening message is attached last. Each keyword helper returns its first matching
 * branch, so branch order decides texts that hit several lists.
 */
package cn.fenririx.medu.android.data

object ProjectInference {
    /**
     * Returns null only when the trimmed title is empty; an empty self-assessment still yields a
     * project, with fallback goal and foundation text.
     */
    fun makeProjectSeed(
        title: String,
        selfAssessment: String,
        teacherTone: ProjectTeacherTone,
        language: AppLanguage,
        textbooks: List<ProjectTextbook> = emptyList()
    ): LearningProject? {
        val cleanTitle = title.trim()
        if (cleanTitle.isEmpty()) return null
        // The title is part of the signal, so a title such as "Kotlin" alone selects the
        // Programming preset even with no self-assessment.
        val signal = "$cleanTitle $selfAssessment"
        val preset = scoringPresetFromText(signal)
        val scoreValue = baselineScoreValue(signal)
        val goal = inferGoal(selfAssessment, language)
        val domain = inferDomain(signal, language)
        val baseline = SkillProfile.baseline(scoreValue)
        // Confidence is the baseline score scaled to 0..1 and clamped. A score of 22.0 gives 0.22,
        // raised to 0.25 here; 68.0 stays 0.68.
        val learner = LearnerProfile(
            cleanTitle,
            weeklyHours = extractWeeklyHours(selfAssessment),
            currentFoundation = summarizedFoundation(selfAssessment, language),
            useCase = summarizedUseCase(selfAssessment, language),
            deadlineNote = extractDeadlineNote(selfAssessment),
            confidence = (scoreValue / 100.0).coerceIn(0.25, 0.72)
        )
        // Module confidence uses a lower floor than the learner's, so a 22.0 baseline keeps 0.22
        // here.
        val modules = recommendedOpeningModules(cleanTitle, preset).map { moduleTitle ->
            KnowledgeUnit(
                name = moduleTitle,
                confidence = (scoreValue / 100.0).coerceIn(0.20, 0.72)
            )
        }
        val seed = LearningProject(
            title = cleanTitle,
            goal = goal,
            domain = domain,
            profile = baseline,
            scoringPreset = preset,
            teacherTone = teacherTone,
            learnerProfile = learner,
            knowledgeUnits = modules,
            selfAssessment = selfAssessment.trim(),
            textbooks = textbooks
        )
        // Indexing needs the seed's id, so the seed is built first; copy keeps that id and every
        // other field not named.
        val memoryIndex = KnowledgeMemoryEngine.index(seed.id, textbooks)
        val indexed = seed.copy(
            knowledgeSources = memoryIndex.sources,
            knowledgeChunks = memoryIndex.chunks
        )
        // The opening message is built from the indexed project and becomes its only chat message.
        return indexed.copy(
            messages = listOf(ChatMessage(role = ChatRole.Assistant, content = openingMessage(indexed, language)))
        )
    }

    fun openingMessage(project: LearningProject, language: AppLanguage): String {
        val tone = project.teacherTone.title(language)
        // The textbook hint is added to either language only when at least one textbook was passed
        // in.
        val hasTextbooks = project.textbooks.isNotEmpty()
        val sourceHintZh = if (hasTextbooks) "，并参考你导入的教材" else ""
        val sourceHintEn = if (hasTextbooks) " and reference your imported textbook" else ""
        return language.text(
            "我们从「${project.title}」开始。我会按${tone}风格带你学$sourceHintZh，但正式进入前我想先把你的起点摸清。你最想达到什么结果？每周能投入多久？现在基础大概在哪一档？主要用于考试、工作、项目还是兴趣？如果有截止时间也一起告诉我。你可以一次性回答，我会据此给你初始诊断，然后进入测验、讲解、卡片和图谱闭环。",
            "Let's begin with ${project.title}. I will teach in a $tone style$sourceHintEn, but first I want to understand your starting point. What result do you want most, how much time can you spend each week, what is your current foundation, and is this for an exam, work, a project, or interest? Include any deadline too. Answer in one reply and I will use it for an initial diagnostic, then move into quiz, teaching, card, and map loops."
        )
    }

    fun diagnosticQuestions(project: LearningProject, language: AppLanguage): List<String> {
        // Only Language and Programming get their own questions; Stem, Exam and General share the
        // else list.
        return when (project.scoringPreset) {
            ProjectScoringPreset.Language -> listOf(
                language.text("1. 用 2-3 句话介绍你为什么学「${project.title}」。", "1. In 2-3 sentences, explain why you are learning ${project.title}."),
                language.text("2. 写一句你会在真实场景里说出来的话。", "2. Write one sentence you would use in a real scenario."),
                language.text("3. 说一个总容易混淆的词、语法点或表达。", "3. Name one word, grammar point, or expression you often confuse.")
            )
            ProjectScoringPreset.Programming -> listOf(
                language.text("1. 用自己的话解释「${project.title}」里最核心的概念。", "1. In your own words, explain the most central concept in ${project.title}."),
                language.text("2. 遇到代码结果不对时，你通常先排查哪里？", "2. When code gives the wrong result, where do you start debugging?"),
                language.text("3. 说一个你想完成的小项目，并写出第一步。", "3. Name one small project you want to build and the first step.")
            )
            else -> listOf(
                language.text("1. 你觉得「${project.title}」里最重要的概念是什么？", "1. What is one concept you think is most important in ${project.title}?"),
                language.text("2. 说一个已经会一点、但还不够稳的内容。", "2. Name one part you partly know but do not feel stable with."),
                language.text("3. 你更喜欢先听框架再练习，还是先练习再纠错？", "3. Do you prefer framework first then practice, or practice first then correction?")
            )
        }
    }

    fun scoringPresetFromText(text: String): ProjectScoringPreset {
        val lower = text.lowercase()
        // Keywords are tested against both the lowercased and the original text, so English
        // keywords match in any case and Chinese ones are unaffected. Lists are checked in order:
        // "IELTS exam prep" selects Language, not Exam, and "javascript" selects Programming
        // because it contains "java".
        return when {
            listOf("英语", "日语", "法语", "语言", "ielts", "toefl", "vocabulary", "grammar")
                .any { lower.contains(it) || text.contains(it) } -> ProjectScoringPreset.Language
            listOf("编程", "代码", "swift", "kotlin", "python", "java", "算法", "开发")
                .any { lower.contains(it) || text.contains(it) } -> ProjectScoringPreset.Programming
            listOf("数学", "物理", "化学", "biology", "stem", "公式")
                .any { lower.contains(it) || text.contains(it) } -> ProjectScoringPreset.Stem
            listOf("考试", "考研", "高考", "exam", "test")
                .any { lower.contains(it) || text.contains(it) } -> ProjectScoringPreset.Exam
            else -> ProjectScoringPreset.General
        }
    }

    fun baselineScoreValue(text: String): Double {
        val lower = text.lowercase()
        // The first matching tier wins, so "beginner, familiar with Python" scores 22.0, not 48.0.
        // Text matching no tier gets 35.0.
        return when {
            listOf("零基础", "完全不会", "刚开始", "beginner", "novice", "new to")
                .any { lower.contains(it) || text.contains(it) } -> 22.0
            listOf("有基础", "会一点", "学过", "intermediate", "some experience", "familiar with")
                .any { lower.contains(it) || text.contains(it) } -> 48.0
            listOf("熟悉", "工作中用过", "advanced", "comfortable with", "experienced")
                .any { lower.contains(it) || text.contains(it) } -> 68.0
            else -> 35.0
        }
    }

    private fun inferGoal(selfAssessment: String, language: AppLanguage): String {
        // The goal is the first 80 characters of the trimmed self-assessment; the fallback applies
        // when that is blank.
        val compact = selfAssessment.trim().take(80)
        return compact.ifBlank {
            language.text("先明确可衡量的学习目标", "Define a measurable learning goal first")
        }
    }

    private fun inferDomain(signal: String, language: AppLanguage): String {
        // Re-runs the preset detection on the same signal, so the domain label always agrees with
        // the project's scoring preset.
        return when (scoringPresetFromText(signal)) {
            ProjectScoringPreset.Language -> language.text("语言", "Language")
            ProjectScoringPreset.Programming -> language.text("编程", "Programming")
            ProjectScoringPreset.Stem -> language.text("理科", "STEM")
            ProjectScoringPreset.Exam -> language.text("考试", "Exam")
            ProjectScoringPreset.General -> language.text("通用", "General")
        }
    }

    /**
     * Module names always use Chinese suffixes, whatever the app language.
     */
    private fun recommendedOpeningModules(title: String, preset: ProjectScoringPreset): List<String> {
        return when (preset) {
            ProjectScoringPreset.Language -> listOf("$title 高频表达", "$title 发音/节奏", "$title 场景练习")
            ProjectScoringPreset.Programming -> listOf("$title 核心概念", "$title 调试路径", "$title 小项目")
            ProjectScoringPreset.Stem -> listOf("$title 基础定义", "$title 公式推导", "$title 典型题")
            ProjectScoringPreset.Exam -> listOf("$title 题型拆解", "$title 时间分配", "$title 错题复盘")
            ProjectScoringPreset.General -> listOf("$title 核心框架", "$title 常见误区", "$title 练习路径")
        }
    }

    private fun extractWeeklyHours(text: String): Double? {
        // Only the first number followed by an hour unit is read. "每周 5.5 小时" gives 5.5, "120
        // hours" is clamped to 80.0, and text with no such match gives null.
        val pattern = Regex("([0-9]+(?:\\.[0-9]+)?)\\s*(小时|h|hr|hrs|hour|hours)")
        return pattern.find(text)?.groupValues?.getOrNull(1)?.toDoubleOrNull()?.coerceIn(0.0, 80.0)
    }

    private fun extractDeadlineNote(text: String): String {
        return text.split("。", ".", "!", "?", "？", ";", "；", "\n")
            .firstOrNull { part ->
                val lower = part.lowercase()
                listOf("截止", "考试", "面试", "deadline", "exam", "interview").any { lower.contains(it) }
            }
            ?.trim()
            .orEmpty()
    }

    private fun summarizedFoundation(text: String, language: AppLanguage): String {
        val lower = text.lowercase()
        return when {
            // Blank text is checked first. When no level keyword matches, the raw text, cut to its
            // first 48 characters, is used as the foundation.
            text.isBlank() -> language.text("待澄清", "To clarify")
            listOf("零基础", "beginner", "novice", "刚开始").any { lower.contains(it) || text.contains(it) } -> language.text("偏入门", "Early beginner")
            listOf("有基础", "学过", "intermediate", "会一点").any { lower.contains(it) || text.contains(it) } -> language.text("已有一些基础", "Some prior exposure")
            listOf("熟悉", "advanced", "工作中用过", "experienced").any { lower.contains(it) || text.contains(it) } -> language.text("已有较强基础", "Strong prior foundation")
            else -> text.trim().take(48)
        }
    }

    private fun summarizedUseCase(text: String, language: AppLanguage): String {
        val lower = text.lowercase()
        return when {
            // Returns an empty string when nothing matches. Exam keywords win over work ones, so
            // "job interview exam" gives Exam.
            listOf("考试", "exam", "ielts", "toefl").any { lower.contains(it) || text.contains(it) } -> language.text("考试", "Exam")
            listOf("工作", "面试", "work", "job", "interview").any { lower.contains(it) || text.contains(it) } -> language.text("工作/面试", "Work / interview")
            listOf("项目", "project", "开发").any { lower.contains(it) || text.contains(it) } -> language.text("项目应用", "Project application")
            listOf("兴趣", "interest", "hobby").any { lower.contains(it) || text.contains(it) } -> language.text("兴趣", "Personal interest")
            else -> ""
        }
    }
}
