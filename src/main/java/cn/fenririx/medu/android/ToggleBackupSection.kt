/*
 * Turns the backup section's expanded flag into a callable click handler that flips the flag.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

internal class ToggleBackupSection(
    private val backupSectionExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Reads the current flag and negates it, so true becomes false and false becomes true.
        val nextExpanded = !backupSectionExpanded(backupSectionExpanded)
        setBackupSectionExpanded(backupSectionExpanded, nextExpanded)
    }
}
