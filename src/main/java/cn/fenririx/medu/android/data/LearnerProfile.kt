/*
 * Holds what is known about a learner. weeklyHours stays null until it is given, and confidence
 * defaults to 0.3.
 */
package cn.fenririx.medu.android.data

data class LearnerProfile(
    val targetOutcome: String = "",
    val weeklyHours: Double? = null,
    val currentFoundation: String = "",
    val useCase: String = "",
    val deadlineNote: String = "",
    val confidence: Double = 0.3,
    val lastUpdated: Long = System.currentTimeMillis(),
)
