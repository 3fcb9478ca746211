/*
 * Wraps AuthSectionFields in a SectionCard whose title follows the same inVerification flag,
 * passing every other argument through unchanged.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.ui.AuthDialogState

@Composable
internal fun LazyItemScope.AuthSectionItem(
    inVerification: Boolean,
    language: AppLanguage,
    state: AuthDialogState,
    onCodeChange: (String) -> Unit,
    onResendCode: () -> Unit,
    onBackToCredentials: () -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onNicknameChange: (String) -> Unit,
) {
    // The title and the fields both read the one inVerification flag, so they always switch
    // together. The title shows the verification heading while a code is expected and the
    // credentials heading otherwise.
    SectionCard(
        title = language.text(
            if (inVerification) "验证码登录" else "账号信息",
            if (inVerification) "Verification" else "Credentials",
        ),
        content = {
            AuthSectionFields(
                inVerification = inVerification,
                language = language,
                state = state,
                onCodeChange = onCodeChange,
                onResendCode = onResendCode,
                onBackToCredentials = onBackToCredentials,
                onEmailChange = onEmailChange,
                onPasswordChange = onPasswordChange,
                onNicknameChange = onNicknameChange,
            )
        },
    )
}
