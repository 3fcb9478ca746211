/*
 * Describes one session through its token, session type, optional user and wallet.
 */
package cn.fenririx.medu.android.data

data class AccountSessionSnapshot(
    val token: String,
    val sessionType: String = "guest",
    val user: AccountUser? = null,
    val wallet: WalletSnapshot = WalletSnapshot(),
) {
    val isGuest: Boolean
        get() = sessionType == "guest" || user == null

    /**
     * Tries a nonblank nickname, then the email, then a fixed label picked by isGuest. A blank
     * nickname with no email falls through to that label.
     */
    val displayName: String
        get() = user?.nickname?.takeIf { it.isNotBlank() }
            ?: user?.email
            ?: if (isGuest) "访客" else "账户"
}
