/*
 * Picking a search result replaces the node search query with that node's title.
 */
package cn.fenririx.medu.android

import cn.fenririx.medu.android.data.CognitiveNode

internal fun SelectNodeSearchAction(
    node: CognitiveNode,
    onNodeSearchChange: (String) -> Unit
) {
    onNodeSearchChange(node.title)
}
