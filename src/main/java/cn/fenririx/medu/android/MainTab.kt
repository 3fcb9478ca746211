/*
 * Defines four tabs, Learn, Details, Maps and Settings, in that order. Each tab carries a Chinese
 * label, an English label and a Material icon.
 */
package cn.fenririx.medu.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class MainTab(val zh: String, val en: String, val icon: ImageVector) {
    Learn("学习", "Learn", Icons.Default.AutoAwesome),
    Detail("详情", "Details", Icons.Default.GridView),
    Maps("图谱", "Maps", Icons.Default.Map),
    Settings("设置", "Settings", Icons.Default.Settings),
}
