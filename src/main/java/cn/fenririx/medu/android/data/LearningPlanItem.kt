/*
 * Immutable plan entry; id defaults to a fresh random UUID string.
 */
package cn.fenririx.medu.android.data

import java.util.UUID

data class LearningPlanItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val detail: String,
    val isDone: Boolean = false,
)
