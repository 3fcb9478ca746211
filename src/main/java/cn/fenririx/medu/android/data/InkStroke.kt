/*
 * One ink stroke; id defaults to a random UUID and createdAt to the current epoch milliseconds.
 */
package cn.fenririx.medu.android.data

import java.util.UUID

data class InkStroke(
    val id: String = UUID.randomUUID().toString(),
    val points: List<InkPoint>,
    val colorHex: String,
    val width: Float,
    val createdAt: Long = System.currentTimeMillis()
)
