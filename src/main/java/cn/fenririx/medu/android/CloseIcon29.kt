/*
 * Draws the Material filled close glyph in the ambient content color, without a content
 * description.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun CloseIcon29 () { Icon(Icons.Default.Close, null) }
