/*
 * Draws the bookmark action's icon as a composable lambda: the filled bookmark when the active
 * card is saved, the outlined one otherwise, with a content description in the app language.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import cn.fenririx.medu.android.data.AppLanguage

private class BookmarkIcon(
    private val activeCardIsSaved: Boolean,
    private val language: AppLanguage,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (activeCardIsSaved) {
                Icons.Default.Bookmark
            } else {
                Icons.Outlined.BookmarkBorder
            },
            contentDescription = language.text("加入认知地图", "Add to cognitive map"),
        )
    }
}
