/*
 * Lists the layouts a card can take. Each format has a stable raw string and a display name in
 * Chinese or English, chosen through AppLanguage.text.
 */
package cn.fenririx.medu.android.data

/**
 * rawValue is the snake_case string form of each format, for example "causal_chain" for
 * CausalChain, and is separate from the Kotlin constant name.
 */
enum class LearningCardFormat(val rawValue: String) {
    MindMap("mind_map"),
    CodeWalkthrough("code_walkthrough"),
    Vocabulary("vocabulary"),
    Formula("formula"),
    ConceptBreakdown("concept_breakdown"),
    Procedure("procedure"),
    Timeline("timeline"),
    Taxonomy("taxonomy"),
    Comparison("comparison"),
    CaseStudy("case_study"),
    Troubleshooting("troubleshooting"),
    CausalChain("causal_chain"),
    Proof("proof"),
    Custom("custom");

    /**
     * The when covers every constant with no else branch. A new constant without a label therefore
     * fails to compile.
     */
    fun localized(language: AppLanguage): String = when (this) {
        MindMap -> language.text("知识导图", "Mind Map")
        CodeWalkthrough -> language.text("代码讲解", "Code Walkthrough")
        Vocabulary -> language.text("词汇讲解", "Vocabulary")
        Formula -> language.text("公式讲解", "Formula")
        ConceptBreakdown -> language.text("概念拆解", "Concept Breakdown")
        Procedure -> language.text("流程步骤", "Procedure")
        Timeline -> language.text("时间线", "Timeline")
        Taxonomy -> language.text("分类结构", "Taxonomy")
        Comparison -> language.text("对比卡片", "Comparison")
        CaseStudy -> language.text("案例拆解", "Case Study")
        Troubleshooting -> language.text("问题排查", "Troubleshooting")
        CausalChain -> language.text("因果链", "Causal Chain")
        Proof -> language.text("证明思路", "Proof")
        // Custom shows a generic study-card label instead of a name of its own.
        Custom -> language.text("学习卡片", "Study Card")
    }

    /**
     * Callers get the formats in this list's order, not in the enum's order. CodeWalkthrough,
     * Vocabulary and Formula come last here, although they are declared second to fourth.
     */
    companion object {
        // Every format except Custom can be picked for generation.
        val selectableGenerationFormats: List<LearningCardFormat> = listOf(
            MindMap,
            ConceptBreakdown,
            Procedure,
            Timeline,
            Taxonomy,
            Comparison,
            CaseStudy,
            Troubleshooting,
            CausalChain,
            Proof,
            CodeWalkthrough,
            Vocabulary,
            Formula,
        )
    }
}
