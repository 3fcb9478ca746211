/*
 * Pairs a cognitive node with its id and its nesting depth.
 */
package cn.fenririx.medu.android

import cn.fenririx.medu.android.data.CognitiveNode

internal data class CognitiveMapPlacementNodeRow(
    val id: String,
    val node: CognitiveNode,
    val depth: Int,
)
