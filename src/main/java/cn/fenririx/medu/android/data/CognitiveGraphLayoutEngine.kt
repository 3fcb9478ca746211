/*
 * Places cognitive graph nodes on a canvas and returns new graph copies. autoArrange walks the
 * child order from CognitiveMapEditor depth-first, then maps each node's visit position and depth
 * onto axes chosen by the map kind. Each method stamps the nodes it changes and the map with one
 * shared timestamp.
 */
package cn.fenririx.medu.android.data

/**
 * 认知图谱布局引擎：负责 auto-arrange 与节点画布坐标维护。
 */
object CognitiveGraphLayoutEngine {

    /** 从拓扑树计算 x/y，写入每个节点。 */
    fun autoArrange(graph: CognitiveGraph): CognitiveGraph {
        val byId = graph.nodes.associateBy { it.id }
        // With no root id and no nodes, the graph comes back untouched. A root id that matches no
        // node leaves every node an orphan.
        val rootId = graph.map.rootNodeId ?: graph.nodes.firstOrNull()?.id ?: return graph
        val ordered = mutableListOf<CognitiveNode>()
        fun visit(nodeId: String, depth: Int) {
            val node = byId[nodeId] ?: return
            ordered.add(node)
            CognitiveMapEditor.orderedChildren(graph.nodes, node.id).forEach { child -> visit(child.id, depth + 1) }
        }
        visit(rootId, 0)
        // Nodes the root cannot reach are added last, in list order, and get depth 0 below.
        val orphan = graph.nodes.filterNot { n -> ordered.any { it.id == n.id } }
        orphan.forEach { ordered.add(it) }

        // This index is the position in the whole depth-first order, not among siblings, so no two
        // nodes share it: root A with children B (which holds D) and C gives A0, B1, D2, C3.
        val siblingIndex = ordered.withIndex().associate { it.value.id to it.index }
        val depthByNode = mutableMapOf<String, Int>()
        fun markDepth(nodeId: String, depth: Int) {
            depthByNode[nodeId] = depth
            CognitiveMapEditor.orderedChildren(graph.nodes, nodeId).forEach { c -> markDepth(c.id, depth + 1) }
        }
        markDepth(rootId, 0)

        val now = System.currentTimeMillis()
        val arranged = graph.nodes.map { node ->
            val depth = depthByNode[node.id] ?: 0
            val sib = siblingIndex[node.id] ?: 0
            // Tree example for that order: A lands at (48,64), B at (226,180), D at (404,296) and
            // C at (226,412).
            val (x, y) = when (graph.map.kind) {
                KnowledgeMapKind.Timeline, KnowledgeMapKind.Flow -> 48f + sib * 190f to 82f + depth * 76f
                KnowledgeMapKind.Comparison -> 48f + depth * 190f to 64f + sib * 104f
                KnowledgeMapKind.Causal -> 48f + depth * 180f to 72f + sib * 112f
                KnowledgeMapKind.Tree -> 48f + depth * 178f to 64f + sib * 116f
            }
            node.copy(canvasX = x, canvasY = y, updatedAt = now)
        }
        return graph.copy(
            map = graph.map.copy(updatedAt = now),
            nodes = arranged
        )
    }

    fun updateNodeCanvasPosition(graph: CognitiveGraph, nodeId: String, x: Float, y: Float): CognitiveGraph {
        val now = System.currentTimeMillis()
        // Coordinates are clamped to -1200..4200. An unknown id changes no node but still bumps
        // the map timestamp.
        val nodes = graph.nodes.map { node ->
            if (node.id != nodeId) node
            else node.copy(canvasX = x.coerceIn(-1200f, 4200f), canvasY = y.coerceIn(-1200f, 4200f), updatedAt = now)
        }
        return graph.copy(map = graph.map.copy(updatedAt = now), nodes = nodes)
    }

    /** 清除所有节点的画布坐标。 */
    fun resetCanvasLayout(graph: CognitiveGraph): CognitiveGraph {
        val now = System.currentTimeMillis()
        val nodes = graph.nodes.map { it.copy(canvasX = null, canvasY = null, updatedAt = now) }
        return graph.copy(nodes = nodes, map = graph.map.copy(updatedAt = now))
    }
}
