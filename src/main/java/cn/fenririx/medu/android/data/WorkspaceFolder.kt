/*
 * Folder record; decoding a backup rejects blank ids or names, unknown parents and parent cycles.
 */
package cn.fenririx.medu.android.data

import java.util.UUID

data class WorkspaceFolder(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val parentId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
