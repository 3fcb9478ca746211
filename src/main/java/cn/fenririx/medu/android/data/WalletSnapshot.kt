/*
 * Wallet state holding a balance and account key, defaulting to zero and empty.
 */
package cn.fenririx.medu.android.data

data class WalletSnapshot(
    val balance: Long = 0,
    val accountKey: String = ""
)
