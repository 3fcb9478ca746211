/*
 * Closes the node's menu first, then passes only the node's id to the delete-request callback.
 */
package cn.fenririx.medu.android

import cn.fenririx.medu.android.data.CognitiveNode

internal fun deleteNodeFromTree(
    node: CognitiveNode,
    onDeleteRequest: (String) -> Unit,
    setMenuOpen: (Boolean) -> Unit
) {
    setMenuOpen(false)
    onDeleteRequest(node.id)
}
