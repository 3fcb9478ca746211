/*
 * Role-tagged text message that MeduApi serializes into chat request bodies.
 */
package cn.fenririx.medu.android.data

data class LlmMessage(val role: String, val content: String)
