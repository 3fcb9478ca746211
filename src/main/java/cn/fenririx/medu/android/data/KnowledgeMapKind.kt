/*
 * Kinds of knowledge map, each with a lowercase raw string and a per-language display name.
 */
package cn.fenririx.medu.android.data

enum class KnowledgeMapKind(val rawValue: String) {
    Tree("tree"),
    Timeline("timeline"),
    Flow("flow"),
    Comparison("comparison"),
    Causal("causal");

    /**
     * Hands each kind's Chinese and English names to language.text.
     */
    fun localized(language: AppLanguage): String = when (this) {
        Tree -> language.text("树状图", "Tree")
        Timeline -> language.text("时间线", "Timeline")
        Flow -> language.text("流程图", "Flow")
        Comparison -> language.text("对比图", "Comparison")
        Causal -> language.text("因果图", "Causal")
    }
}
