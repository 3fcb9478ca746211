/*
 * Holds per-dimension scores, their mean, and the level derived from that mean.
 */
package cn.fenririx.medu.android.data

data class SkillProfile(
    val overallScore: Double,
    val level: SkillLevel,
    val dimensions: List<DimensionScore>,
    val lastUpdated: Long = System.currentTimeMillis()
) {
    /**
     * Returns 0.0 when the dimension is absent; with duplicates the first entry wins.
     */
    fun dimensionScore(dimension: SkillDimension): Double = dimensions.firstOrNull { it.dimension == dimension }?.score ?: 0.0

    companion object {
        fun baseline(score: Double = 35.0): SkillProfile {
            // Every dimension starts equal, so the default gives an overall of 35.0, which is
            // Beginner.
            val all = SkillDimension.entries.map { DimensionScore(it, score.coerceIn(0.0, 100.0)) }
            val overall = all.map { it.score }.average()
            return SkillProfile(overall, SkillLevel.fromScore(overall), all)
        }
    }
}
