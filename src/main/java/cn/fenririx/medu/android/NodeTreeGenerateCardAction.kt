/*
 * Closes the node's menu, then passes the whole node rather than just its id to card generation.
 */
package cn.fenririx.medu.android

import cn.fenririx.medu.android.data.CognitiveNode

internal fun generateCardFromTree(
    node: CognitiveNode,
    onGenerateCard: (CognitiveNode) -> Unit,
    setMenuOpen: (Boolean) -> Unit
) {
    setMenuOpen(false)
    onGenerateCard(node)
}
