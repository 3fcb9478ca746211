/*
 * Restores a workspace from backup JSON and keeps a recovery snapshot of the state before the
 * restore, whose name appears in the success event.
 */
package cn.fenririx.medu.android.data

import kotlinx.coroutines.CoroutineScope

private class RestoreBackupJsonAction(
    private val json: String,
    private val repository: MeduRepository,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val restored = WorkspaceBackupEngine.decode(json).state.let { repository.normalizeState(it) }
        // Taken before applyRestoredState, so it captures the pre-restore state.
        val recoveryBackup = repository.preserveRestoreRecoveryBackup()
        repository.applyRestoredState(restored)
        repository.refreshLocalBackupStatus()
        return repository._events.tryEmit("恢复备份成功，恢复前快照：${recoveryBackup.name}")
    }
}
