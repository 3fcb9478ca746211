/*
 * A titled list of plan items with a random id and creation time.
 */
package cn.fenririx.medu.android.data

import java.util.UUID

data class LearningPlan(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val items: List<LearningPlanItem> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
)
