/*
 * Edits cognitive maps as immutable values: every function returns a new CognitiveGraph or
 * LearningProject built with copy(), and most invalid requests, such as an unknown id or a
 * rejected move, hand back the input unchanged. A parent–child link is stored in three places: the
 * child's parentId, the parent's childIds (which gives display order), and a KnowledgeEdge from
 * parent to child. moveNode and addCardToMapNode update all three, while reorderChildNodes only
 * rewrites childIds. createMapFromCard builds a new graph from one card, placing a synthetic
 * parent node above it. Timestamps come from System.currentTimeMillis() unless a `now` value is
 * passed in.
 */
package cn.fenririx.medu.android.data

import java.util.UUID

object CognitiveMapEditor {
    /**
     * Rejects moving the map root, a null or unknown target, moving a node under itself, and
     * moving it under one of its own descendants, which would create a cycle.
     */
    fun canMoveNode(graph: CognitiveGraph, nodeId: String, newParentId: String?): Boolean {
        if (graph.map.rootNodeId == nodeId) return false
        if (newParentId == null) return false
        if (nodeId == newParentId) return false
        if (graph.nodes.none { it.id == nodeId }) return false
        if (graph.nodes.none { it.id == newParentId }) return false
        // Indexes children by parentId once so the recursive isDescendant walk does not rescan the
        // node list; nodes without a parent fall under the null key and are never looked up.
        val childrenByParent = graph.nodes.groupBy { it.parentId }
        // Example: with A → B → C, asking to put A under C finds C below A, so the move is
        // refused.
        return !isDescendant(childrenByParent, potentialDescendantId = newParentId, nodeId = nodeId)
    }

    /**
     * Lists the nodes that could be picked as a new parent, sorted by lowercase title and then
     * createdAt; the map root and unknown ids yield an empty list.
     */
    fun candidateParentNodesForMove(graph: CognitiveGraph, nodeId: String): List<CognitiveNode> {
        if (graph.map.rootNodeId == nodeId) return emptyList()
        val node = graph.nodes.firstOrNull { it.id == nodeId } ?: return emptyList()
        // The node and its whole subtree are excluded, which matches the cycle rule in
        // canMoveNode; the current parent is still offered.
        val prohibited = descendantIds(graph.nodes, node.id) + node.id
        return graph.nodes
            .filter { it.id !in prohibited }
            .sortedWith(compareBy<CognitiveNode> { it.title.lowercase() }.thenBy { it.createdAt })
    }

    /**
     * A title that is blank after sanitizing leaves the graph unchanged; otherwise only the
     * matching node gets the new text, and the map's updatedAt is bumped.
     */
    fun updateNode(graph: CognitiveGraph, nodeId: String, title: String, summary: String, timelineDateLabel: String? = null): CognitiveGraph {
        val cleanTitle = sanitizeNodeTitle(title)
        if (cleanTitle.isBlank()) return graph
        val cleanSummary = summary.trim()
        // A blank or omitted date label becomes null, so a call that leaves out timelineDateLabel
        // clears any label the node had.
        val cleanDateLabel = timelineDateLabel?.trim()?.takeIf { it.isNotBlank() }
        val now = System.currentTimeMillis()
        return graph.copy(
            map = graph.map.copy(updatedAt = now),
            nodes = graph.nodes.map {
                if (it.id == nodeId) it.copy(title = cleanTitle, summary = cleanSummary, timelineDateLabel = cleanDateLabel, updatedAt = now)
                else it
            },
        )
    }

    /**
     * Re-parents a node by setting its parentId, appending it to the new parent's childIds,
     * removing it from any other node's childIds and replacing its incoming edge.
     */
    fun moveNode(graph: CognitiveGraph, nodeId: String, newParentId: String): CognitiveGraph {
        if (!canMoveNode(graph, nodeId, newParentId)) return graph
        val currentNode = graph.nodes.firstOrNull { it.id == nodeId } ?: return graph
        // Moving a node to the parent it already has returns early, so no timestamps change and no
        // second edge is added.
        if (currentNode.parentId == newParentId) return graph
        val now = System.currentTimeMillis()
        val nextNodes = graph.nodes.map {
            when {
                it.id == nodeId -> it.copy(parentId = newParentId, updatedAt = now)
                // The moved node goes at the end of the new parent's order; distinct() keeps it
                // from appearing twice.
                it.id == newParentId -> it.copy(childIds = (it.childIds + nodeId).distinct(), updatedAt = now)
                // Strips the id from every node that lists it, not only from the node named by the
                // old parentId.
                nodeId in it.childIds -> it.copy(childIds = it.childIds.filterNot { id -> id == nodeId }, updatedAt = now)
                else -> it
            }
        }
        // Every edge in this map that targets the moved node is dropped, whatever its relation,
        // before the single parent edge is added.
        val nextEdges = graph.edges
            .filterNot { it.mapId == graph.map.id && it.targetId == nodeId }
            .plus(
                KnowledgeEdge(
                    mapId = graph.map.id,
                    sourceId = newParentId,
                    targetId = nodeId,
                    relation = defaultRelation(graph.map.kind),
                ),
            )
        return graph.copy(map = graph.map.copy(updatedAt = now), nodes = nextNodes, edges = nextEdges)
    }

    /**
     * Replaces a parent's child order. childNodeIds must be an exact permutation of the current
     * children as resolved by orderedChildren.
     */
    fun reorderChildNodes(graph: CognitiveGraph, parentNodeId: String, childNodeIds: List<String>): CognitiveGraph {
        val parent = graph.nodes.firstOrNull { it.id == parentNodeId } ?: return graph
        val existingIds = orderedChildren(graph.nodes, parent.id).map { it.id }
        // The size check catches duplicates that set equality misses: existing [a, b] against [a,
        // a, b] has equal sets but sizes 2 and 3, so the graph is returned unchanged.
        if (existingIds.toSet() != childNodeIds.toSet() || existingIds.size != childNodeIds.size) return graph
        val now = System.currentTimeMillis()
        val nextNodes = graph.nodes.map {
            if (it.id == parent.id) it.copy(childIds = childNodeIds, updatedAt = now)
            else it
        }
        return graph.copy(map = graph.map.copy(updatedAt = now), nodes = nextNodes)
    }

    /**
     * Adds a card to a map as a new Manual node, updates or inserts the card in savedCards, and
     * links the node to its parent with an edge.
     */
    fun addCardToMapNode(
        project: LearningProject,
        mapId: String,
        card: LearningCard,
        parentId: String?,
        now: Long = System.currentTimeMillis(),
    ): LearningProject {
        val map = project.cognitiveMaps.firstOrNull { it.id == mapId } ?: return project
        val graphNodes = project.cognitiveNodes.filter { it.mapId == mapId }
        // Skips the whole operation if any node in this map already links the card id or has the
        // same title and summary.
        if (graphNodes.any { it.cardIds.contains(card.id) || (it.title == card.title && it.summary == card.summary) }) return project

        // A requested parent is used only if it exists in this map; otherwise the node attaches to
        // the map's root.
        val resolvedParentId = parentId.takeIf { requested ->
            requested != null && graphNodes.any { it.id == requested }
        } ?: map.rootNodeId

        val newNode = CognitiveNode(
            mapId = mapId,
            parentId = resolvedParentId,
            conceptID = card.conceptIDs.firstOrNull() ?: normalizedConceptID(card.title),
            title = card.title,
            summary = card.summary,
            knowledgeType = card.knowledgeType,
            cardIds = listOf(card.id),
            source = CognitiveNodeSource.Manual,
            createdAt = now,
            updatedAt = now,
        )

        val nextNodes = project.cognitiveNodes
            .map { node ->
                if (resolvedParentId != null && node.id == resolvedParentId && node.mapId == mapId) {
                    node.copy(childIds = (node.childIds + newNode.id).distinct(), updatedAt = now)
                } else {
                    node
                }
            }
            .plus(newNode)

        // An existing card with the same id is replaced in place; a new card is put first.
        val nextSavedCards = if (project.savedCards.any { it.id == card.id }) {
            project.savedCards.map { if (it.id == card.id) card else it }
        } else {
            listOf(card) + project.savedCards
        }

        // With no parent resolved there is nothing to link, so no edge is created.
        val nextEdges = if (resolvedParentId == null) {
            project.cognitiveEdges
        } else {
            project.cognitiveEdges + KnowledgeEdge(
                mapId = mapId,
                sourceId = resolvedParentId,
                targetId = newNode.id,
                relation = defaultRelation(map.kind),
                linkedCardIds = listOf(card.id),
            )
        }

        val nextMaps = project.cognitiveMaps.map { if (it.id == mapId) it.copy(updatedAt = now) else it }
        return project.copy(
            savedCards = nextSavedCards,
            cognitiveMaps = nextMaps,
            cognitiveNodes = nextNodes,
            cognitiveEdges = nextEdges,
            updatedAt = now,
        )
    }

    /**
     * Generates a card for a node. The node's summary, or its title if the summary is blank, is
     * the source text, and the card is tagged with the map and node ids as render hints.
     */
    fun generateKnowledgeCardForNode(
        project: LearningProject,
        mapId: String,
        nodeId: String,
        language: AppLanguage,
        now: Long = System.currentTimeMillis(),
    ): LearningProject {
        val map = project.cognitiveMaps.firstOrNull { it.id == mapId } ?: return project
        val node = project.cognitiveNodes.firstOrNull { it.id == nodeId && it.mapId == mapId } ?: return project
        val topic = cognitiveNodeLearningCardTopic(node, map)
        val generatedCard = LearningCardFactory.createCard(
            topic = topic,
            sourceText = node.summary.ifBlank { node.title },
            language = language,
        ).withProjectContext(
            projectID = project.id,
            sourceMode = "cognitiveNode",
            sourceSeed = node.title,
            conceptSeeds = listOfNotNull(node.conceptID, node.title, node.summary),
            renderHints = mapOf("mapID" to map.id, "nodeID" to node.id),
        )
        // The new card id is put first in the node's cardIds, and distinct() drops any earlier
        // copy of that id.
        return project.copy(
            savedCards = project.savedCards.withCardAtFront(generatedCard),
            cognitiveMaps = project.cognitiveMaps.map { if (it.id == mapId) it.copy(updatedAt = now) else it },
            cognitiveNodes = project.cognitiveNodes.map {
                if (it.id == nodeId && it.mapId == mapId) {
                    it.copy(cardIds = (listOf(generatedCard.id) + it.cardIds).distinct(), updatedAt = now)
                } else {
                    it
                }
            },
            updatedAt = now,
        )
    }

    /**
     * Generates a relationship card from an edge's source and target titles. The edge and both of
     * its end nodes must be in the given map, or the project is returned unchanged.
     */
    fun generateKnowledgeCardForEdge(
        project: LearningProject,
        mapId: String,
        edgeId: String,
        language: AppLanguage,
        now: Long = System.currentTimeMillis(),
    ): LearningProject {
        val map = project.cognitiveMaps.firstOrNull { it.id == mapId } ?: return project
        val edge = project.cognitiveEdges.firstOrNull { it.id == edgeId && it.mapId == mapId } ?: return project
        val source = project.cognitiveNodes.firstOrNull { it.id == edge.sourceId && it.mapId == mapId } ?: return project
        val target = project.cognitiveNodes.firstOrNull { it.id == edge.targetId && it.mapId == mapId } ?: return project
        val generatedCard = LearningCardFactory.relationshipCard(
            sourceTitle = source.title,
            targetTitle = target.title,
            mapKind = map.kind,
            language = language,
        ).withProjectContext(
            projectID = project.id,
            sourceMode = "relationship",
            sourceSeed = source.title,
            conceptSeeds = listOfNotNull(source.conceptID, target.conceptID, source.title, target.title),
            renderHints = mapOf(
                "targetSeed" to target.title,
                "mapKind" to map.kind.rawValue,
                "mapID" to map.id,
                "edgeID" to edge.id,
                "sourceNodeID" to source.id,
                "targetNodeID" to target.id,
            ),
        )
        return project.copy(
            savedCards = project.savedCards.withCardAtFront(generatedCard),
            cognitiveMaps = project.cognitiveMaps.map { if (it.id == mapId) it.copy(updatedAt = now) else it },
            cognitiveEdges = project.cognitiveEdges.map {
                // linkedCardIds is replaced outright, so the edge keeps only the newest generated
                // card.
                if (it.id == edgeId && it.mapId == mapId) it.copy(linkedCardIds = listOf(generatedCard.id)) else it
            },
            updatedAt = now,
        )
    }

    /**
     * Children are the nodes whose parentId points at the parent. childIds only sets their order,
     * and ids in it with no such child are ignored.
     */
    fun orderedChildren(nodes: List<CognitiveNode>, parentNodeId: String): List<CognitiveNode> {
        val children = nodes.filter { it.parentId == parentNodeId }
        val childrenById = children.associateBy { it.id }
        val orderedIds = nodes.firstOrNull { it.id == parentNodeId }?.childIds.orEmpty()
        // Example: childIds [c, x, a] with children a, b, c gives [c, a] here; x has no matching
        // child and is dropped.
        val ordered = orderedIds.mapNotNull { childrenById[it] }
        val orderedIdSet = ordered.map { it.id }.toSet()
        // Children missing from childIds are appended in createdAt order, with ties broken by id,
        // so b follows to give [c, a, b].
        val fallback = children
            .filterNot { it.id in orderedIdSet }
            .sortedWith(compareBy<CognitiveNode> { it.createdAt }.thenBy { it.id })
        return ordered + fallback
    }

    /**
     * Collects the ids of all nodes below nodeId by following parentId links recursively; toSet()
     * removes repeats.
     */
    private fun descendantIds(nodes: List<CognitiveNode>, nodeId: String): Set<String> {
        val children = nodes.filter { it.parentId == nodeId }
        return children.flatMap { child ->
            descendantIds(nodes, child.id) + child.id
        }.toSet()
    }

    /**
     * Example: "  Cell \n  biology " becomes "Cell biology"; the result is cut to at most 96
     * characters after whitespace is collapsed.
     */
    private fun sanitizeNodeTitle(raw: String): String {
        val cleaned = raw.trim()
            .replace(Regex("""\s+"""), " ")
            .take(96)
        return cleaned
    }

    /**
     * Builds a new map from one card. A synthetic parent node becomes the map root, the card
     * becomes the anchor node under it, and inferred titles become further nodes.
     */
    fun createMapFromCard(
        projectId: String,
        card: LearningCard,
        language: AppLanguage,
        projectTitle: String? = null,
    ): CognitiveGraph {
        val mapId = UUID.randomUUID().toString()
        // The card's format picks the map kind, which then decides between the chain layout and
        // the flat layout.
        val kind = suggestedMapKind(card)
        val rootId = UUID.randomUUID().toString()
        val childTitles = inferredSiblingStructureTitles(card, language)
        val parentTitle = inferredParentStructureTitle(card, projectTitle, language)
        val parentNode = CognitiveNode(
            id = UUID.randomUUID().toString(),
            mapId = mapId,
            conceptID = normalizedConceptID(parentTitle),
            title = parentTitle,
            summary = language.text("AI 推测的母结构节点", "AI-inferred parent structure node"),
            knowledgeType = card.knowledgeType,
            source = CognitiveNodeSource.AiGenerated,
        )
        // Timeline, Flow and Causal maps chain the nodes one under another; Tree and Comparison
        // maps put them side by side under the parent.
        val children = if (usesLinearSequencePresentation(kind)) {
            val sequenceTitles = listOf(card.title) + childTitles
            // The anchor takes rootId at index 0, and each inferred title gets a fresh id after
            // it.
            val sequenceIds = listOf(rootId) + childTitles.map { UUID.randomUUID().toString() }
            sequenceIds.mapIndexed { index, id ->
                val isAnchor = index == 0
                CognitiveNode(
                    id = id,
                    mapId = mapId,
                    parentId = if (index == 0) parentNode.id else sequenceIds[index - 1],
                    conceptID = if (isAnchor) card.conceptIDs.firstOrNull() ?: normalizedConceptID(card.title) else normalizedConceptID(sequenceTitles[index]),
                    title = sequenceTitles[index],
                    summary = if (isAnchor) card.summary else language.text("AI 生成的后续节点", "AI-generated follow-up node"),
                    knowledgeType = card.knowledgeType,
                    childIds = sequenceIds.getOrNull(index + 1)?.let { listOf(it) } ?: emptyList(),
                    cardIds = if (isAnchor) listOf(card.id) else emptyList(),
                    source = if (isAnchor) CognitiveNodeSource.Manual else CognitiveNodeSource.AiGenerated,
                )
            }
        } else {
            // Flat layout: the anchor and every sibling title hang directly off the synthetic
            // parent.
            listOf(
                CognitiveNode(
                    id = rootId,
                    mapId = mapId,
                    parentId = parentNode.id,
                    conceptID = card.conceptIDs.firstOrNull() ?: normalizedConceptID(card.title),
                    title = card.title,
                    summary = card.summary,
                    knowledgeType = card.knowledgeType,
                    cardIds = listOf(card.id),
                    source = CognitiveNodeSource.Manual,
                ),
            ) + childTitles.map { title ->
                CognitiveNode(
                    mapId = mapId,
                    parentId = parentNode.id,
                    conceptID = normalizedConceptID(title),
                    title = title,
                    summary = language.text("AI 推测的并列结构", "AI-inferred sibling structure"),
                    knowledgeType = card.knowledgeType,
                    source = CognitiveNodeSource.AiGenerated,
                )
            }
        }
        // Every generated child has a parentId, so each gets one edge; only the anchor's edge
        // carries the card id, through its cardIds.
        val edges = children.mapNotNull { node ->
            node.parentId?.let { parentId ->
                KnowledgeEdge(
                    mapId = mapId,
                    sourceId = parentId,
                    targetId = node.id,
                    relation = defaultRelation(kind),
                    linkedCardIds = node.cardIds,
                )
            }
        }
        // The English and Chinese title variants are the same string, built from the localized
        // kind name and the card title.
        val map = CognitiveMap(
            id = mapId,
            projectId = projectId,
            title = language.text("AI ${kind.localized(language)} · ${card.title}", "AI ${kind.localized(language)} · ${card.title}"),
            kind = kind,
            rootNodeId = parentNode.id,
        )
        // The parent lists only the first link of a chain, but all children in the flat layout,
        // matching the parentId values set above.
        val parentWithChildren = parentNode.copy(
            childIds = if (usesLinearSequencePresentation(kind)) {
                children.firstOrNull()?.let { listOf(it.id) } ?: emptyList()
            } else {
                children.map { it.id }
            },
        )
        return CognitiveGraph(map = map, nodes = listOf(parentWithChildren) + children, edges = edges)
    }

    /**
     * Formats with no matching mapping fall back to a Tree map.
     */
    private fun suggestedMapKind(card: LearningCard): KnowledgeMapKind = when (card.format) {
        LearningCardFormat.Timeline -> KnowledgeMapKind.Timeline
        LearningCardFormat.Procedure -> KnowledgeMapKind.Flow
        LearningCardFormat.Comparison -> KnowledgeMapKind.Comparison
        LearningCardFormat.CausalChain -> KnowledgeMapKind.Causal
        else -> KnowledgeMapKind.Tree
    }

    /**
     * This when has no else branch, so a new KnowledgeMapKind must be handled here before the code
     * compiles.
     */
    private fun usesLinearSequencePresentation(kind: KnowledgeMapKind): Boolean = when (kind) {
        KnowledgeMapKind.Timeline, KnowledgeMapKind.Flow, KnowledgeMapKind.Causal -> true
        KnowledgeMapKind.Tree, KnowledgeMapKind.Comparison -> false
    }

    /**
     * Gives the relation used for every edge this object creates in a map of the given kind.
     */
    private fun defaultRelation(kind: KnowledgeMapKind): EdgeRelationType = when (kind) {
        KnowledgeMapKind.Timeline -> EdgeRelationType.Before
        KnowledgeMapKind.Flow -> EdgeRelationType.LeadsTo
        KnowledgeMapKind.Causal -> EdgeRelationType.Causes
        KnowledgeMapKind.Tree -> EdgeRelationType.PartOf
        KnowledgeMapKind.Comparison -> EdgeRelationType.ContrastsWith
    }

    /**
     * In a Comparison map, any node with a parent gets the map title as a prefix, so its generated
     * card names the comparison.
     */
    private fun cognitiveNodeLearningCardTopic(node: CognitiveNode, map: CognitiveMap): String {
        return if (map.kind == KnowledgeMapKind.Comparison && node.parentId != null) {
            "${map.title}: ${node.title}"
        } else {
            node.title
        }
    }

    /**
     * Checks run in order and the first keyword match wins; English keywords are matched on the
     * lowercased title, the Chinese ones on the original title.
     */
    private fun inferredParentStructureTitle(card: LearningCard, projectTitle: String?, language: AppLanguage): String {
        val lowercaseTitle = card.title.lowercase()
        if (lowercaseTitle.contains("grammar") || card.title.contains("语法")) {
            return language.text("语言结构体系", "Language Structure System")
        }
        if (lowercaseTitle.contains("algorithm") || card.title.contains("算法") || card.title.contains("代码")) {
            return language.text("编程能力结构", "Programming Competency Structure")
        }
        if (lowercaseTitle.contains("formula") || card.title.contains("公式") || card.title.contains("定理")) {
            return language.text("理科知识结构", "STEM Knowledge Structure")
        }
        // With no keyword match, a non-blank project title is preferred over the card title as the
        // topic.
        val topic = projectTitle?.trim()?.takeIf { it.isNotBlank() } ?: card.title
        return language.text("$topic 知识母结构", "$topic Parent Knowledge Structure")
    }

    /**
     * Uses branch titles, or section titles if there are no branches; the titles are trimmed, and
     * empty ones or ones equal to the card title are dropped.
     */
    private fun inferredSiblingStructureTitles(card: LearningCard, language: AppLanguage): List<String> {
        val existing = card.branches.map { it.title }
            .ifEmpty { card.sections.map { it.title } }
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != card.title }
        // At most four inferred titles are kept; with none left, three fixed defaults in the app
        // language are used instead.
        if (existing.isNotEmpty()) return existing.take(4)
        return if (language == AppLanguage.SimplifiedChinese) {
            listOf("核心概念", "应用场景", "常见误区")
        } else {
            listOf("Core Concepts", "Applications", "Common Pitfalls")
        }
    }

    /**
     * A card not yet in the list is put first; an existing one is replaced where it stands, so the
     * list order does not change.
     */
    private fun List<LearningCard>.withCardAtFront(card: LearningCard): List<LearningCard> {
        return if (none { it.id == card.id }) {
            listOf(card) + this
        } else {
            map { if (it.id == card.id) card else it }
        }
    }

    // True if potentialDescendantId lies anywhere below nodeId.
    private fun isDescendant(
        children: Map<String?, List<CognitiveNode>>,
        potentialDescendantId: String,
        nodeId: String,
    ): Boolean {
        // Walks downward from nodeId through the grouped children and returns true as soon as the
        // target id is reached at any depth.
        return (children[nodeId] ?: emptyList()).any { child ->
            child.id == potentialDescendantId || isDescendant(children, potentialDescendantId, child.id)
        }
    }

}
