/*
 * Adds one manually created node to a map inside a project and links it to a parent when one
 * resolves. It finds the map, picks a parent from that map's nodes, builds the node, adds its id
 * to the parent's children, and adds a parent-to-node edge using the map kind's default relation.
 * The project, the map and the parent share a single timestamp.
 */
package cn.fenririx.medu.android.data

private class AddNodeUpdate(
    val parentId: String?,
    val mapId: String,
    val repository: MeduRepository,
    val clean: String,
    val summary: String,
    val timelineDateLabel: String?,
) : (LearningProject) -> LearningProject {
    override fun invoke(project: LearningProject): LearningProject {
        // An unknown map id returns the project unchanged.
        val map = project.cognitiveMaps.firstOrNull { it.id == mapId } ?: return project
        val mapNodes = project.cognitiveNodes.filter { it.mapId == mapId }
        // Use the requested parent if it belongs to this map, otherwise fall back to the map's root node.
        val resolvedParentId = parentId
            ?.takeIf { id -> mapNodes.any { node -> node.id == id } }
            ?: map.rootNodeId?.takeIf { id -> mapNodes.any { node -> node.id == id } }
        val now = System.currentTimeMillis()
        val node = CognitiveNode(
            mapId = mapId,
            parentId = resolvedParentId,
            conceptID = with(repository) { clean.normalizedProjectConceptId() },
            title = clean,
            summary = summary.trim(),
            knowledgeType = LearningCardFactory.knowledgeTypeFor("$clean $summary"),
            timelineDateLabel = timelineDateLabel?.trim()?.takeIf { it.isNotBlank() },
            source = CognitiveNodeSource.Manual,
            createdAt = now,
            updatedAt = now,
        )
        val updatedMapNodes = project.cognitiveNodes.map { current ->
            if (current.id == resolvedParentId && current.mapId == mapId) {
                // Using distinct means the child id never appears twice in the list.
                current.copy(childIds = (current.childIds + node.id).distinct(), updatedAt = now)
            } else {
                current
            }
        }
        // With no resolved parent, the node is added without any edge.
        val edge = resolvedParentId?.let {
            KnowledgeEdge(
                mapId = mapId,
                sourceId = it,
                targetId = node.id,
                relation = with(repository) { map.kind.defaultRelation() },
            )
        }
        return project.copy(
            updatedAt = now,
            cognitiveMaps = project.cognitiveMaps.map { current ->
                if (current.id == mapId) current.copy(updatedAt = now) else current
            },
            cognitiveNodes = updatedMapNodes + node,
            cognitiveEdges = edge?.let { project.cognitiveEdges + it } ?: project.cognitiveEdges,
        )
    }
}
