/*
 * Chooses the label from state.registerMode. In register mode it offers going to log in, otherwise
 * going to register, with both language variants passed to language.text.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.ui.AuthDialogState

@Composable
internal fun RowScope.SwitchModeLabel(
    state: AuthDialogState,
    language: AppLanguage,
) {
    Text(
        text = if (state.registerMode) {
            language.text("已有账号？去登录", "Have an account? Log In")
        } else {
            language.text("没有账号？去注册", "No account? Register")
        },
    )
}
