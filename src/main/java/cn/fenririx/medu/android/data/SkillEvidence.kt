/*
 * One observation for a dimension; SkillEngine clamps ratings to 0–1 and difficulty to 1–5.
 */
package cn.fenririx.medu.android.data

data class SkillEvidence(
    val dimension: SkillDimension,
    val difficulty: Int,
    val correctness: Double,
    val reasoning: Double,
    val confidence: Double,
    val responseSeconds: Double
)
