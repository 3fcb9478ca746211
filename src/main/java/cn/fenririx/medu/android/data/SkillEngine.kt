/*
 * Folds a batch of evidence into a skill profile. Each item gets a score, items are averaged per
 * dimension, and each touched dimension moves part of the way toward that average by a weight
 * chosen per source. The result pairs the rebuilt profile with a snapshot that records the
 * non-trivial changes.
 */
package cn.fenririx.medu.android.data

import kotlin.math.abs

object SkillEngine {
    fun applyEvidence(
        profile: SkillProfile,
        source: EvidenceSource,
        evidence: List<SkillEvidence>,
        note: String = ""
    ): SkillEngineResult {
        // With no evidence the same profile object comes back, lastUpdated included, and the note
        // is kept even if blank.
        if (evidence.isEmpty()) {
            return SkillEngineResult(
                profile,
                SkillSnapshot(source = source, dimensionDeltas = emptyList(), oldOverall = profile.overallScore, newOverall = profile.overallScore, note = note)
            )
        }
        // How strongly a dimension moves toward the evidence average, per source
        val weight = when (source) {
            EvidenceSource.Quiz, EvidenceSource.Diagnostic -> 0.35
            EvidenceSource.Conversation -> 0.18
            EvidenceSource.ImageAssessment, EvidenceSource.VoiceAssessment -> 0.30
        }
        // Dimensions that have no evidence keep their old score and produce no delta.
        val grouped = evidence.groupBy { it.dimension }
        val updated = profile.dimensions.map { dim ->
            val ds = grouped[dim.dimension].orEmpty()
            if (ds.isEmpty()) return@map dim
            // Item scores are clamped only after averaging, so an item above 100 can offset a weak
            // one.
            val infer = ds.map(::evidenceScore).average().coerceIn(0.0, 100.0)
            // Exponential smoothing: a Quiz with the score at 35 and the average at 75 gives 35 +
            // 0.35 × 40 = 49.
            val newScore = (dim.score + weight * (infer - dim.score)).coerceIn(0.0, 100.0)
            dim.copy(score = newScore)
        }
        // The overall score is an unweighted mean across all dimensions, not only the updated
        // ones.
        val overall = updated.map { it.score }.average()
        val deltas = updated.mapNotNull { d ->
            val old = profile.dimensionScore(d.dimension)
            val delta = d.score - old
            // Changes below 0.001 are dropped, so rounding noise adds no deltas.
            if (abs(delta) < 0.001) null else DimensionDelta(d.dimension, delta, d.score)
        }
        val newProfile = SkillProfile(overallScore = overall, level = SkillLevel.fromScore(overall), dimensions = updated, lastUpdated = System.currentTimeMillis())
        // A blank note falls back to the source's rawValue.
        return SkillEngineResult(newProfile, SkillSnapshot(source = source, dimensionDeltas = deltas, oldOverall = profile.overallScore, newOverall = overall, note = note.ifBlank { source.rawValue }))
    }

    private fun evidenceScore(e: SkillEvidence): Double {
        val correctness = e.correctness.coerceIn(0.0, 1.0)
        val reasoning = e.reasoning.coerceIn(0.0, 1.0)
        val confidence = e.confidence.coerceIn(0.0, 1.0)
        // Perfect ratings give 100, and a single 1.0 correctness alone gives 50.
        val rawScore = (0.50 * correctness + 0.30 * reasoning + 0.20 * confidence) * 100.0
        // Harder items scale the score up: difficulty 5 with perfect ratings yields 125 before the
        // time factor.
        val difficultyFactor = when (e.difficulty.coerceIn(1, 5)) {
            1 -> 0.85
            2 -> 0.95
            3 -> 1.00
            4 -> 1.12
            else -> 1.25
        }
        // The bands are inclusive at 90 and 240 seconds, so 240 still gets 0.96.
        val timeFactor = when {
            e.responseSeconds <= 90 -> 1.00
            e.responseSeconds <= 240 -> 0.96
            else -> 0.90
        }
        return rawScore * difficultyFactor * timeFactor
    }
}
