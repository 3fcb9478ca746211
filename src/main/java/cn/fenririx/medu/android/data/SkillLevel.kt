/*
 * Named bands for an overall score, each with a display string.
 */
package cn.fenririx.medu.android.data

enum class SkillLevel(val rawValue: String) {
    Novice("Novice"),
    Beginner("Beginner"),
    Intermediate("Intermediate"),
    Advanced("Advanced"),
    Proficient("Proficient");

    companion object {
        /**
         * Each lower bound is inclusive: 44.99 is Beginner and 45.0 is Intermediate, while 85 and
         * above, even past 100, is Proficient.
         */
        fun fromScore(score: Double): SkillLevel = when {
            score < 25.0 -> Novice
            score < 45.0 -> Beginner
            score < 65.0 -> Intermediate
            score < 85.0 -> Advanced
            else -> Proficient
        }
    }
}
