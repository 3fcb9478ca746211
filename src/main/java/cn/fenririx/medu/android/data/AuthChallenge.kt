/*
 * Pairs a challenge id with its email address and an optional message.
 */
package cn.fenririx.medu.android.data

data class AuthChallenge(
    val challengeId: String,
    val email: String,
    val message: String? = null
)
