/*
 * Renders the handwriting menu label, whose wording depends on the current mode.
 */
package cn.fenririx.medu.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.fenririx.medu.android.data.AppLanguage

@Composable
internal fun HandwritingLabel(
    language: AppLanguage,
    showHandwriting: Boolean
) {
    // While handwriting is shown, the label offers to stop it; otherwise it offers to start.
    if (showHandwriting) {
        Text(language.text("结束手写", "Stop Handwriting"))
    } else {
        Text(language.text("手写批注", "Handwrite Notes"))
    }
}
