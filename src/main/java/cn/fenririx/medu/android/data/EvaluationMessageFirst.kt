/*
 * Formats a chat message as its role's raw value, a colon and a space, then its content.
 */
package cn.fenririx.medu.android.data

internal object EvaluationMessageFirst : (ChatMessage) -> CharSequence {
    override fun invoke(message: ChatMessage): CharSequence = "${message.role.rawValue}: ${message.content}"
}
