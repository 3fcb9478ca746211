/*
 * Renders a chat message as the role's raw value, a colon and a space, then the content.
 */
package cn.fenririx.medu.android.data

internal object EvaluationMessageSecond : (ChatMessage) -> CharSequence {
    override fun invoke(message: ChatMessage): CharSequence = "${message.role.rawValue}: ${message.content}"
}
