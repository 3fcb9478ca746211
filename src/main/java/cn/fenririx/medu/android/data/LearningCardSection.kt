/*
 * A titled block of card content with a random UUID id by default.
 */
package cn.fenririx.medu.android.data

import java.util.UUID

data class LearningCardSection(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val content: String,
    val type: LearningCardSectionType = LearningCardSectionType.Custom,
)
