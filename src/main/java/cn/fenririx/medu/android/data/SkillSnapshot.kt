/*
 * Records one update's source, per-dimension changes, and overall before and after; id and
 * timestamp default fresh.
 */
package cn.fenririx.medu.android.data

import java.util.UUID

data class SkillSnapshot(
    val id: String = UUID.randomUUID().toString(),
    val createdAt: Long = System.currentTimeMillis(),
    val source: EvidenceSource,
    val dimensionDeltas: List<DimensionDelta>,
    val oldOverall: Double,
    val newOverall: Double,
    val note: String
)
