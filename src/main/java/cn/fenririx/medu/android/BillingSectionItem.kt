/*
 * Renders the sync and billing block of a settings lazy list as a header button plus, when
 * expanded, a card with a fixed note that these features are deferred. Only the language and the
 * expanded flag are injected; the summary and the note are fixed bilingual strings chosen by
 * language.text. The flag is read and written only through the billingSectionExpanded and
 * setBillingSectionExpanded helpers.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import cn.fenririx.medu.android.data.AppLanguage

internal class BillingSectionItem(
    private val language: AppLanguage,
    private val billingSectionState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SettingsSectionButton(
                title = language.text("同步与付费", "Sync & Billing"),
                summary = language.text("已延期", "Deferred"),
                expanded = billingSectionExpanded(billingSectionState),
                onClick = remember(billingSectionState) {
                    {
                        // Writes the negation of the current flag, so each click flips between
                        // collapsed and expanded; the lambda is remembered per state object.
                        setBillingSectionExpanded(
                            state = billingSectionState,
                            value = !billingSectionExpanded(billingSectionState),
                        )
                    }
                },
            )
            if (billingSectionExpanded(billingSectionState)) {
                SectionCard {
                    // Plain informational text with no actions, shown in the muted colour.
                    Text(
                        language.text(
                            "iCloud 备份和付费充值本轮先不做；账号与 AI token 流已沿用 Medu iOS 的共享后端。",
                            "iCloud backup and paid recharge are deferred in this round; account and AI token flow use the same shared backend as Medu iOS.",
                        ),
                        color = MutedText,
                    )
                }
            }
        }
    }
}
