/*
 * Clears the node search by passing an empty query to the change callback.
 */
package cn.fenririx.medu.android

internal fun ClearNodeSearchAction(
    onNodeSearchChange: (String) -> Unit
) {
    onNodeSearchChange("")
}
