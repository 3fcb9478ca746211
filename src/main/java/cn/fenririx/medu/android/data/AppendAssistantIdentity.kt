/*
 * Returns the project it is given, unchanged.
 */
package cn.fenririx.medu.android.data

private class AppendAssistantIdentity : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject = project
}
