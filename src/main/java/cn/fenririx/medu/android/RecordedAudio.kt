/*
 * Holds a finished recording as Base64 text, along with its format and length in milliseconds.
 */
package cn.fenririx.medu.android

internal data class RecordedAudio(
    val base64: String,
    val format: String,
    val durationMillis: Long,
)
