/*
 * Profile of an account user, in which only id is required.
 */
package cn.fenririx.medu.android.data

data class AccountUser(
    val id: String,
    val email: String? = null,
    val nickname: String? = null,
    val createdAt: String? = null,
)
