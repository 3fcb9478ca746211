/*
 * Draws the Material filled image glyph in the ambient content color, without a content
 * description.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ImageIcon () { Icon(Icons.Default.Image, null) }
