/*
 * Closes the node's menu first, then asks for a new child under that node by passing its id.
 */
package cn.fenririx.medu.android

import cn.fenririx.medu.android.data.CognitiveNode

internal fun addChildFromTree(
    node: CognitiveNode,
    onAddChild: (String) -> Unit,
    setMenuOpen: (Boolean) -> Unit
) {
    setMenuOpen(false)
    onAddChild(node.id)
}
