/*
 * Account state starts as bootstrapping, with no session and no error yet.
 */
package cn.fenririx.medu.android.data

data class AccountRuntimeState(
    val isBootstrapping: Boolean = true,
    val session: AccountSessionSnapshot? = null,
    val error: String? = null,
)
