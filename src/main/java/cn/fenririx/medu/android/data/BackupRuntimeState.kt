/*
 * Holds the backup count and the latest backup's file name and time, which are null by default.
 */
package cn.fenririx.medu.android.data

data class BackupRuntimeState(
    val backupCount: Int = 0,
    val latestFileName: String? = null,
    val latestUpdatedAt: Long? = null,
)
