/*
 * Draws the Material filled bookmarks glyph with no content description, so accessibility services
 * skip it.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun BookmarksIcon () { Icon(Icons.Default.Bookmarks, null) }
