/*
 * Names a project's setup phases, each with a stored string value.
 */
package cn.fenririx.medu.android.data

enum class ProjectSetupPhase(val rawValue: String) {
    Clarification("clarification"),
    Diagnostic("diagnostic"),
    InitialPlan("initialPlan"),
    TeachingLoop("teachingLoop"),
}
