/*
 * Applies a skill engine result and a new plan to a project and moves its setup to the teaching
 * loop.
 */
package cn.fenririx.medu.android.data

internal class TeacherReplyProjectUpdate(
    private val result: SkillEngineResult,
    private val plan: LearningPlan
) : (LearningProject) -> LearningProject {
    /**
     * The snapshot is appended at the end, while the plan goes first, ahead of earlier plans.
     */
    override fun invoke(it: LearningProject): LearningProject =
        it.copy(
            profile = result.profile,
            snapshots = it.snapshots + result.snapshot,
            learningPlans = listOf(plan) + it.learningPlans,
            setupPhase = ProjectSetupPhase.TeachingLoop
        )
}
