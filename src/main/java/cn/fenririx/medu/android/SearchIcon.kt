/*
 * Draws the Material filled search glyph in the ambient content color, without a content
 * description.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun SearchIcon () { Icon(Icons.Default.Search, null) }
