/*
 * Pairs a token with an optional expiry time held as text.
 */
package cn.fenririx.medu.android.data

data class AiSessionToken(
    val token: String,
    val expiresAt: String? = null,
)
