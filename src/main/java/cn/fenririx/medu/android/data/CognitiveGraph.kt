package cn.fenririx.medu.android.data

/** 认知图谱聚合视图。 */
data class CognitiveGraph(
    val map: CognitiveMap,
    val nodes: List<CognitiveNode>,
    val edges: List<KnowledgeEdge> = emptyList()
)
