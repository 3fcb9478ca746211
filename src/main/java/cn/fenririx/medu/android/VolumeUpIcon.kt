/*
 * Draws the auto-mirrored Material volume-up glyph, which flips in right-to-left layouts, with no
 * content description.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun VolumeUpIcon () { Icon(Icons.AutoMirrored.Filled.VolumeUp, null) }
