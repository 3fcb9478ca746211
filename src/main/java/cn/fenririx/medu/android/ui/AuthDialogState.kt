package cn.fenririx.medu.android.ui

import cn.fenririx.medu.android.data.AuthChallenge

/**
 * The sign-in sheet's state, owned by MeduRootViewModel. A non-null pendingChallenge means the
 * sheet is in the code-verification step; notice holds "code_sent" / "code_resent".
 */
data class AuthDialogState(
    val open: Boolean = false,
    val registerMode: Boolean = false,
    val email: String = "",
    val password: String = "",
    val nickname: String = "",
    val code: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val pendingChallenge: AuthChallenge? = null,
)
