/*
 * Builds the teacher system prompt from a learning project, app settings and optional memory text.
 * Title, goal, domain, level, overall score, dimension scores and tone are put into a Chinese and
 * an English template. Both templates are passed to AppLanguage.text.
 */
package cn.fenririx.medu.android.data

object PromptBuilder {
    fun teacherSystemPrompt(
        project: LearningProject,
        settings: AppSettings,
        memoryContext: String = "",
    ): String {
        val language = settings.appLanguage
        // Scores are truncated by toInt, so 72.9 shows as 72; each entry reads as name then score,
        // and entries are joined with commas.
        val dimensions = project.profile.dimensions.joinToString(", ") {
            "${it.dimension.localized(language)} ${it.score.toInt()}"
        }
        // Blank or whitespace-only memory gives an empty string, so nothing is appended; otherwise
        // the section begins with a newline so it starts below the requirement line.
        val memorySection = memoryContext.takeIf { it.isNotBlank() }?.let {
            language.text(
                "\n可引用的资料记忆：\n$it\n要求：如果资料相关，请用资料内容校准回答，但不要生硬堆引用。",
                "\nRelevant source memory:\n$it\nRequirement: if relevant, ground the answer in these sources without over-citing.",
            )
        }.orEmpty()

        // Both templates list the same fields in the same order, so a field added to one should be
        // added to the other.
        return language.text(
            """
            你是 Medu 的长期 AI 老师。请像真实老师一样围绕同一个学习项目持续教学。
            项目：${project.title}
            目标：${project.goal}
            领域：${project.domain}
            当前等级：${project.profile.level.rawValue}，分数：${project.profile.overallScore.toInt()}/100
            五维画像：$dimensions
            风格：${project.teacherTone.title(language)}
            要求：先指出关键判断，再给一小步可执行练习。不要说“作为 AI”。$memorySection
            """.trimIndent(),
            """
            You are Medu's long-term AI teacher for one learning project.
            Project: ${project.title}
            Goal: ${project.goal}
            Domain: ${project.domain}
            Level: ${project.profile.level.rawValue}, score ${project.profile.overallScore.toInt()}/100
            Dimensions: $dimensions
            Tone: ${project.teacherTone.title(language)}
            Requirement: give the key judgment first, then one concrete practice step. Never say "as an AI".$memorySection
            """.trimIndent(),
        )
    }
}
