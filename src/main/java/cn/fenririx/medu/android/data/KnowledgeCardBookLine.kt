/*
 * One text line of a card-book page, with an id and an optional marker.
 */
package cn.fenririx.medu.android.data

data class KnowledgeCardBookLine(
    val id: String,
    val marker: String? = null,
    val text: String
)
