/*
 * Defines five scoring presets that weight the five skill dimensions differently, each with
 * bilingual title and summary text. weights() is the single source of the numbers: weight() looks
 * up one dimension in it and dimensionsByWeight() orders its keys, so editing a preset's map
 * changes both. Each call rebuilds the map, and nothing is cached.
 */
package cn.fenririx.medu.android.data

enum class ProjectScoringPreset(val rawValue: String) {
    Language("language"),
    Programming("programming"),
    Stem("stem"),
    Exam("exam"),
    General("general");

    /**
     * title and summary each hand one Chinese and one English string per preset to
     * AppLanguage.text.
     */
    fun title(language: AppLanguage): String = when (this) {
        Language -> language.text("语言学习标准", "Language Rubric")
        Programming -> language.text("编程学习标准", "Programming Rubric")
        Stem -> language.text("理科学习标准", "STEM Rubric")
        Exam -> language.text("考试冲刺标准", "Exam Rubric")
        General -> language.text("通用学习标准", "General Rubric")
    }

    fun summary(language: AppLanguage): String = when (this) {
        Language -> language.text("更看重应用与记忆保持。", "Emphasizes application and retention.")
        Programming -> language.text("更看重实战应用与推理调试。", "Emphasizes practical application and reasoning.")
        Stem -> language.text("更看重概念基础与推理。", "Emphasizes fundamentals and reasoning.")
        Exam -> language.text("更看重应用速度与稳定输出。", "Emphasizes stable output under exam constraints.")
        General -> language.text("均衡观察基础、应用、推理、记忆与迁移。", "Balances fundamentals, application, reasoning, retention, and transfer.")
    }

    /**
     * Returns 0.0 for any dimension absent from this preset's map instead of failing.
     */
    fun weight(dimension: SkillDimension): Double = weights()[dimension] ?: 0.0

    /**
     * sortedByDescending is stable and mapOf keeps insertion order, so ties stay in declaration
     * order: Language yields Application, Retention, Fundamentals, Reasoning, Transfer.
     */
    fun dimensionsByWeight(): List<SkillDimension> =
        weights().entries.sortedByDescending { it.value }.map { it.key }

    /**
     * Every preset's five weights add up to 1.0; for example, Programming is
     * 0.15+0.35+0.25+0.1+0.15.
     */
    fun weights(): Map<SkillDimension, Double> = when (this) {
        Language -> mapOf(
            SkillDimension.Fundamentals to 0.2,
            SkillDimension.Application to 0.25,
            SkillDimension.Reasoning to 0.15,
            SkillDimension.Retention to 0.25,
            SkillDimension.Transfer to 0.15,
        )

        Programming -> mapOf(
            SkillDimension.Fundamentals to 0.15,
            SkillDimension.Application to 0.35,
            SkillDimension.Reasoning to 0.25,
            SkillDimension.Retention to 0.1,
            SkillDimension.Transfer to 0.15,
        )

        Stem -> mapOf(
            SkillDimension.Fundamentals to 0.25,
            SkillDimension.Application to 0.25,
            SkillDimension.Reasoning to 0.3,
            SkillDimension.Retention to 0.1,
            SkillDimension.Transfer to 0.1,
        )

        Exam -> mapOf(
            SkillDimension.Fundamentals to 0.2,
            SkillDimension.Application to 0.3,
            SkillDimension.Reasoning to 0.2,
            SkillDimension.Retention to 0.15,
            SkillDimension.Transfer to 0.15,
        )

        General -> mapOf(
            SkillDimension.Fundamentals to 0.25,
            SkillDimension.Application to 0.25,
            SkillDimension.Reasoning to 0.2,
            SkillDimension.Retention to 0.15,
            SkillDimension.Transfer to 0.15,
        )
    }
}
