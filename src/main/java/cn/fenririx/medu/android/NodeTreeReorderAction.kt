/*
 * Closes the node's menu first, then passes the node's id to the reorder callback.
 */
package cn.fenririx.medu.android

import cn.fenririx.medu.android.data.CognitiveNode

internal fun reorderFromTree(
    node: CognitiveNode,
    onReorder: (String) -> Unit,
    setMenuOpen: (Boolean) -> Unit
) {
    setMenuOpen(false)
    onReorder(node.id)
}
