/*
 * Lists three chat roles, each paired with a lowercase raw string.
 */
package cn.fenririx.medu.android.data

/** 码簿对话的角色。 */
enum class ChatRole(val rawValue: String) {
    System("system"),
    User("user"),
    Assistant("assistant")
}
