/*
 * Sets a project's learner profile from a teacher reply and moves its setup phase to Diagnostic.
 */
package cn.fenririx.medu.android.data

internal class TeacherReplyProfileUpdate(
    private val updatedProfile: LearnerProfile
) : (LearningProject) -> LearningProject {
    override fun invoke(it: LearningProject): LearningProject =
        it.copy(learnerProfile = updatedProfile, setupPhase = ProjectSetupPhase.Diagnostic)
}
