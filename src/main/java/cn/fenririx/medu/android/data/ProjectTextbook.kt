/*
 * Holds an imported textbook excerpt; id defaults to a random UUID and importedAt to the current
 * epoch milliseconds.
 */
package cn.fenririx.medu.android.data

import java.util.UUID

data class ProjectTextbook(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val excerpt: String,
    val mimeType: String? = null,
    val importedAt: Long = System.currentTimeMillis(),
)
