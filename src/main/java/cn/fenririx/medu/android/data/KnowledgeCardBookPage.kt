/*
 * One card-book page: heading texts, an optional icon name, ordered lines, and an optional code
 * snippet tagged with its language.
 */
package cn.fenririx.medu.android.data

data class KnowledgeCardBookPage(
    val id: String,
    val eyebrow: String,
    val title: String,
    val subtitle: String? = null,
    val iconName: String? = null,
    val lines: List<KnowledgeCardBookLine>,
    val code: String? = null,
    val codeLanguage: String? = null
)
