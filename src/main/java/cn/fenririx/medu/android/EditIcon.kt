/*
 * Draws the Material filled edit glyph in the ambient content color, without a content
 * description.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun EditIcon () { Icon(Icons.Default.Edit, null) }
