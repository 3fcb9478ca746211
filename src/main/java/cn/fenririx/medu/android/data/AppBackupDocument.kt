/*
 * Wraps saved app state with a format tag, a schema version and an export time in epoch
 * milliseconds, set when the object is built.
 */
package cn.fenririx.medu.android.data

data class AppBackupDocument(
    val format: String = "medu-android-backup",
    val schemaVersion: Int = 4,
    val exportedAt: Long = System.currentTimeMillis(),
    val state: AppPersistedState,
)
