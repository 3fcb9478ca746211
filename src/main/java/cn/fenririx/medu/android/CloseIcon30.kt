/*
 * Draws the Material filled close glyph, the same as CloseIcon29, without a content description.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun CloseIcon30 () { Icon(Icons.Default.Close, null) }
