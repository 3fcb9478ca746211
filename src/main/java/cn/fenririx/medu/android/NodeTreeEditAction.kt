/*
 * Closes the node's menu first, then hands the node's id to the edit callback.
 */
package cn.fenririx.medu.android

import cn.fenririx.medu.android.data.CognitiveNode

internal fun editFromTree(
    node: CognitiveNode,
    onEdit: (String) -> Unit,
    setMenuOpen: (Boolean) -> Unit
) {
    setMenuOpen(false)
    onEdit(node.id)
}
