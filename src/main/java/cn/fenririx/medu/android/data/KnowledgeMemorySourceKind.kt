/*
 * Lists the kinds of source, each paired with its raw string.
 */
package cn.fenririx.medu.android.data

enum class KnowledgeMemorySourceKind(val rawValue: String) {
    Textbook("textbook"),
}
