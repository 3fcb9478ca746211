/*
 * One titled branch of a card, holding its list of points.
 */
package cn.fenririx.medu.android.data

import java.util.UUID

data class LearningCardBranch(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val points: List<String> = emptyList(),
)
