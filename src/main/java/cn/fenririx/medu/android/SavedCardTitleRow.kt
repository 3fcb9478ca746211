/*
 * Draws one saved card as a row: an icon, a clickable block with the title and the card's format,
 * and an overflow menu. The menu's open flag is remembered per row. Delete closes the menu before
 * calling back, and the move actions receive the flag along with their callbacks. Move items
 * appear only when their callback is non-null, so the caller decides which moves apply to this
 * card; delete is always offered.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.LearningCard

/**
 * One saved card: a tap on the title opens it; the menu moves it up or down (null: no such item)
 * or deletes it.
 */
@Composable
internal fun SavedCardTitleRow(
    card: LearningCard,
    language: AppLanguage,
    onSelect: () -> Unit,
    onMoveUp: (() -> Unit)?,
    onMoveDown: (() -> Unit)?,
    onDelete: () -> Unit,
) {
    // Remembered without a key, so the open flag survives recomposition and stays with this row.
    val reorderMenuOpen = remember { SavedCardTitleRowReorderMenuOpenInit() }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BookmarksIcon()
        // weight(1f) gives this block all the remaining width, keeping the menu button at the end.
        // clickable comes before padding, so the padded area also responds to taps.
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onSelect)
                .padding(vertical = 6.dp),
        ) {
            // A long title is cut to one line with an ellipsis.
            Text(card.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(card.format.localized(language), color = MutedText, style = MaterialTheme.typography.bodySmall)
        }
        Box {
            IconButton(onClick = { reorderMenuOpen.value = true }) {
                // The content description includes the card title, so each row's menu button can
                // be told apart by accessibility services.
                Icon(Icons.Filled.MoreVert, language.text("卡片操作：${card.title}", "Card actions: ${card.title}"))
            }
            DropdownMenu(expanded = reorderMenuOpen.value, onDismissRequest = { reorderMenuOpen.value = false }) {
                // The move-up item is left out when there is no callback, for example for a card
                // that cannot move up.
                onMoveUp?.let { moveUp ->
                    DropdownMenuItem(text = { SavedCardTitleRowMoveUpLabel(language).invoke() }, onClick = SavedCardTitleRowMoveUpAction(moveUp, reorderMenuOpen))
                }
                onMoveDown?.let { moveDown ->
                    DropdownMenuItem(text = { SavedCardTitleRowMoveDownLabel(language).invoke() }, onClick = SavedCardTitleRowMoveDownAction(moveDown, reorderMenuOpen))
                }
                // Delete always appears. It closes the menu first, then calls onDelete.
                DropdownMenuItem(
                    text = { Text(language.text("删除", "Delete")) },
                    onClick = {
                        reorderMenuOpen.value = false
                        onDelete()
                    },
                    leadingIcon = { DeleteIcon() },
                )
            }
        }
    }
}
