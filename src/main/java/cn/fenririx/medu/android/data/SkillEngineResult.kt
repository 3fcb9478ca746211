/*
 * Pairs the updated profile with the snapshot describing its change.
 */
package cn.fenririx.medu.android.data

data class SkillEngineResult(
    val profile: SkillProfile,
    val snapshot: SkillSnapshot
)
