package cn.fenririx.medu.android.data

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MeduRepository(
    private val scope: CoroutineScope,
    private val _state: MutableStateFlow<AppPersistedState>,
) {

    fun saveKnowledgeMemoryCard(projectId: String, chunkId: String) {
        val language = _state.value.settings.appLanguage
        mutateProject(projectId) { project ->
            val result = project.memoryResult(chunkId) ?: return@mutateProject project
            val card = KnowledgeMemoryEngine.cardSeed(result, language)
            // Cards without a non-blank source hint skip the duplicate check and are always added.
            val sourceChunkId = card.renderHints["sourceChunkID"]
            // A card made from the same source chunk is saved only once.
            if (!sourceChunkId.isNullOrBlank() && project.savedCards.any { it.renderHints["sourceChunkID"] == sourceChunkId }) {
                return@mutateProject project
            }
            // New cards go to the front, so the newest card is listed first.
            project.copy(
                savedCards = listOf(card) + project.savedCards,
                messages = project.messages + ChatMessage(
                    role = ChatRole.Assistant,
                    text = language.text("已从资料记忆生成卡片：${card.title}", "Created a card from source memory: ${card.title}"),
                    card = card,
                ),
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    fun generateKnowledgeMemoryMap(projectId: String, chunkId: String) {
        val language = _state.value.settings.appLanguage
        // Read synchronously and may be null. The run receives this snapshot instead of re-reading
        // state.
        val project = _state.value.projects.firstOrNull { it.id == projectId }
        scope.launch {
            generateKnowledgeMemoryMapRun(project, this@MeduRepository, chunkId, projectId, language)
        }
    }

    fun generateMapFromCard(projectId: String, card: LearningCard) {
        val language = _state.value.settings.appLanguage
        val project = _state.value.projects.firstOrNull { it.id == projectId }
        scope.launch {
            generateMapFromCardRun(project, this@MeduRepository, projectId, card, language)
        }
    }

    fun startQuiz(projectId: String, difficulty: QuizDifficulty = QuizDifficulty.Medium, topic: String = "") {
        val language = _state.value.settings.appLanguage
        val project = _state.value.projects.firstOrNull { it.id == projectId }
        scope.launch {
            startQuizRun(project, this@MeduRepository, projectId, difficulty, topic, language)
        }
    }

    fun submitQuiz(projectId: String, answers: List<QuizAttemptAnswer>) {
        val language = _state.value.settings.appLanguage
        // Nothing happens when the project is gone or has no pending quiz.
        val project = _state.value.projects.firstOrNull { it.id == projectId } ?: return
        val paper = project.pendingQuiz ?: return
        // The project, quiz paper and language are read before launching. The evaluation uses that
        // snapshot even if state changes while it runs.
        scope.launch {
            // Falls back to local scoring when the AI evaluation gives no result.
            val summary = requestAiQuizEvaluation(project, paper, answers, language)
                ?: InteractiveQuizEvaluator.evaluate(paper, answers, language)
            val profile = SkillEngine.applyEvidence(
                project.profile,
                EvidenceSource.Quiz,
                summary.evidence,
                language.text("互动测验", "Interactive quiz"),
            )
            val summaryMessage = ChatMessage(
                role = ChatRole.Assistant,
                text = language.text(
                    "测验完成：${summary.correctCount}/${summary.totalCount}，约 ${summary.scorePercent.toInt()} 分。我已经把这次结果写入能力画像。",
                    "Quiz complete: ${summary.correctCount}/${summary.totalCount}, about ${summary.scorePercent.toInt()}%. I updated the skill profile with this result.",
                ),
            )
            mutateProject(projectId, submitQuizUpdate(profile, summaryMessage, summary))
        }
    }

    fun createMap(projectId: String, title: String, kind: KnowledgeMapKind) {
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank()) return
        // Both ids are made up front because the root node needs the map id and the map needs the
        // root id. Both are added in a single mutation.
        val mapId = UUID.randomUUID().toString()
        val rootNodeId = UUID.randomUUID().toString()
        val rootNode = CognitiveNode(
            id = rootNodeId,
            mapId = mapId,
            conceptId = cleanTitle.normalizedProjectConceptId(),
            title = cleanTitle,
            summary = _state.value.settings.appLanguage.text("根节点", "Root node"),
            knowledgeType = LearningCardFactory.knowledgeTypeFor(cleanTitle),
            source = CognitiveNodeSource.Manual,
        )
        val map = CognitiveMap(
            id = mapId,
            projectId = projectId,
            title = cleanTitle,
            kind = kind,
            rootNodeId = rootNode.id,
            isCustom = true,
        )
        mutateProject(projectId) { current ->
            current.copy(
                cognitiveMaps = current.cognitiveMaps + map,
                cognitiveNodes = current.cognitiveNodes + rootNode,
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    fun renameMap(projectId: String, mapId: String, title: String, kind: KnowledgeMapKind) {
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank()) return
        mutateProject(projectId) { project ->
            project.copy(
                cognitiveMaps = project.cognitiveMaps.map { map ->
                    if (map.id == mapId) map.copy(title = cleanTitle, kind = kind, updatedAt = System.currentTimeMillis()) else map
                },
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    fun deleteMap(projectId: String, mapId: String) {
        mutateProject(projectId) { project ->
            val removedIds = project.cognitiveNodes.filter { it.mapId == mapId }.map { it.id }.toSet()
            project.copy(
                cognitiveMaps = project.cognitiveMaps.filterNot { it.id == mapId },
                cognitiveNodes = project.cognitiveNodes.filterNot { it.id in removedIds }.map { node ->
                    node.copy(childIds = node.childIds.filterNot { it in removedIds })
                },
                cognitiveEdges = project.cognitiveEdges.filter { it.sourceId !in removedIds && it.targetId !in removedIds },
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    fun addNode(projectId: String, mapId: String, parentId: String?, title: String, summary: String = "", timelineDateLabel: String? = null) {
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank()) return
        mutateProject(projectId) { project ->
            val syncedParentId = if (project.cognitiveMaps.firstOrNull { it.id == mapId }?.kind == KnowledgeMapKind.Timeline) null else parentId
            val pid = syncedParentId ?: project.cognitiveMaps.firstOrNull { it.id == mapId }?.rootNodeId
            val node = CognitiveNode(
                mapId = mapId,
                parentId = pid,
                conceptId = cleanTitle.normalizedProjectConceptId(),
                title = cleanTitle,
                summary = summary,
                timelineDateLabel = timelineDateLabel?.trim()?.takeIf { it.isNotBlank() },
                knowledgeType = LearningCardFactory.knowledgeTypeFor(cleanTitle),
                source = CognitiveNodeSource.Manual,
            )
            // The parent's childIds are only extended when the parent exists in this same map.
            // Otherwise the node still records pid and gets an edge, but no node lists it as a
            // child.
            val nextParent = pid?.let { targetId ->
                project.cognitiveNodes
                    .firstOrNull { it.id == targetId && it.mapId == mapId }
                    ?.let {
                        project.copy(
                            cognitiveNodes = project.cognitiveNodes.map { existing ->
                                if (existing.id == targetId) existing.copy(childIds = existing.childIds + node.id, updatedAt = System.currentTimeMillis()) else existing
                            },
                        )
                    }
            } ?: project
            // No edge is added when there is no parent id, which happens only when the map is not
            // found and parentId is null.
            nextParent.copy(
                cognitiveNodes = nextParent.cognitiveNodes + node,
                cognitiveEdges = if (pid != null) nextParent.cognitiveEdges + KnowledgeEdge(nextParent.id, pid, node.id, EdgeType.ParentChild) else nextParent.cognitiveEdges,
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    fun updateNode(projectId: String, mapId: String, nodeId: String, title: String, summary: String, timelineDateLabel: String?) {
        mutateProject(projectId) { project ->
            val isTimeline = project.cognitiveMaps.firstOrNull { it.id == mapId }?.kind == KnowledgeMapKind.Timeline
            project.copy(
                cognitiveNodes = project.cognitiveNodes.map { node ->
                    if (node.id == nodeId) {
                        // A blank title keeps the old one. A blank summary is stored as empty. The
                        // date label changes only on timeline maps, where a blank value clears it.
                        node.copy(
                            title = title.trim().ifBlank { node.title },
                            summary = summary.trim(),
                            timelineDateLabel = if (isTimeline) timelineDateLabel?.trim()?.takeIf { it.isNotBlank() } else node.timelineDateLabel,
                            updatedAt = System.currentTimeMillis(),
                        )
                    } else {
                        node
                    }
                },
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    fun moveNode(projectId: String, mapId: String, nodeId: String, newParentId: String?) {
        // A null parent ends the call: a node cannot be detached to the top level this way.
        if (newParentId == null) return
        mutateProject(projectId) { project ->
            val isTimeline = project.cognitiveMaps.firstOrNull { it.id == mapId }?.kind == KnowledgeMapKind.Timeline
            val target = project.cognitiveNodes.filter { it.mapId == mapId }
            val movingNode = target.firstOrNull { it.id == nodeId } ?: return@mutateProject project
            // Timeline maps keep a flat structure, so moves there are ignored.
            if (isTimeline) return@mutateProject project
            // A node cannot be moved below itself or one of its descendants.
            val subtree = descendantIds(project.cognitiveNodes, nodeId) + nodeId
            if (newParentId in subtree) return@mutateProject project
            // The old parent's childIds lose the node, and every ParentChild edge pointing at the
            // node is swapped for one edge from the new parent, so each node has at most one such
            // edge afterwards.
            val oldParentId = movingNode.parentId
            project.copy(
                cognitiveNodes = project.cognitiveNodes.map { node ->
                    when (node.id) {
                        nodeId -> node.copy(parentId = newParentId, updatedAt = System.currentTimeMillis())
                        // When the new parent is also the old parent, this branch matches first,
                        // so the node is moved to the end of the same parent's childIds rather
                        // than dropped. Filtering before appending keeps the id from being listed
                        // twice.
                        newParentId -> node.copy(childIds = node.childIds.filterNot { it == nodeId } + nodeId, updatedAt = System.currentTimeMillis())
                        oldParentId -> node.copy(childIds = node.childIds.filterNot { it == nodeId }, updatedAt = System.currentTimeMillis())
                        else -> node
                    }
                },
                cognitiveEdges = project.cognitiveEdges.filterNot { it.targetId == nodeId && it.type == EdgeType.ParentChild } +
                    KnowledgeEdge(project.id, newParentId, nodeId, EdgeType.ParentChild),
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    fun reorderChildNodes(projectId: String, mapId: String, parentNodeId: String, childNodeIds: List<String>) {
        mutateProject(projectId) { project ->
            if (project.cognitiveNodes.none { it.id == parentNodeId && it.mapId == mapId }) return@mutateProject project
            // Replaces the whole child list. The parent's own id and repeats are dropped, and any
            // child left out of the list is no longer listed. For example, ["a", "p", "a", "b"]
            // under parent "p" becomes ["a", "b"].
            val orderedIds = childNodeIds.filter { it != parentNodeId }.distinct()
            project.copy(
                cognitiveNodes = project.cognitiveNodes.map { node ->
                    if (node.id == parentNodeId && node.mapId == mapId) {
                        node.copy(childIds = orderedIds, updatedAt = System.currentTimeMillis())
                    } else {
                        node
                    }
                },
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    fun autoArrangeMap(projectId: String, mapId: String) {
        mutateProject(projectId) { project ->
            project.cognitiveMaps.firstOrNull { it.id == mapId } ?: return@mutateProject project
            // Clearing manual coordinates hands positions back to automatic layout. Unlike
            // resetMapLayout, the viewport is kept.
            project.copy(
                cognitiveNodes = project.cognitiveNodes.map { node -> if (node.mapId == mapId) node.copy(manualX = null, manualY = null) else node },
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    fun resetMapLayout(projectId: String, mapId: String) {
        mutateProject(projectId) { project ->
            project.cognitiveMaps.firstOrNull { it.id == mapId } ?: return@mutateProject project
            project.copy(
                cognitiveNodes = project.cognitiveNodes.map { node -> if (node.mapId == mapId) node.copy(manualX = null, manualY = null) else node },
                cognitiveMaps = project.cognitiveMaps.map { if (it.id == mapId) it.copy(viewport = CanvasViewportState()) else it },
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    /**
     * Only a node belonging to this map moves. The project timestamp is bumped even when no node
     * matches.
     */
    fun updateNodeCanvasPosition(projectId: String, mapId: String, nodeId: String, x: Float, y: Float) {
        mutateProject(projectId) { project ->
            project.copy(
                cognitiveNodes = project.cognitiveNodes.map { node ->
                    if (node.id == nodeId && node.mapId == mapId) node.copy(manualX = x, manualY = y, updatedAt = System.currentTimeMillis()) else node
                },
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    fun deleteNode(projectId: String, nodeId: String) {
        mutateProject(projectId) { project ->
            // Root nodes of a map are never deleted.
            if (project.cognitiveMaps.any { it.rootNodeId == nodeId }) return@mutateProject project
            // The subtree and the references to it are removed from every node's childIds and from
            // edges at either end, so no id of a removed node is left behind.
            val removed = descendantIds(project.cognitiveNodes, nodeId) + nodeId
            val updatedNodes = project.cognitiveNodes
                .filterNot { it.id in removed }
                .map { node -> node.copy(childIds = node.childIds.filterNot { it in removed }) }
            project.copy(
                cognitiveNodes = updatedNodes,
                cognitiveEdges = project.cognitiveEdges.filterNot { it.sourceId in removed || it.targetId in removed },
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    fun addCardToMap(projectId: String, mapId: String, card: LearningCard, parentId: String?) {
        mutateProject(projectId) { project ->
            val map = project.cognitiveMaps.firstOrNull { it.id == mapId } ?: return@mutateProject project
            // Timeline maps take no parent. Otherwise the node goes under parentId, or under the
            // map root when none is given. The tag 生成 marks the node as Generated.
            val node = CognitiveNode(
                mapId = mapId,
                parentId = if (map.kind == KnowledgeMapKind.Timeline) null else parentId ?: map.rootNodeId,
                conceptId = card.id,
                title = card.title,
                summary = card.summary,
                knowledgeType = card.knowledgeType,
                status = card.learningStatus,
                cardId = card.id,
                source = if (card.tags.contains("生成")) CognitiveNodeSource.Generated else CognitiveNodeSource.Manual,
            )
            project.copy(cognitiveNodes = project.cognitiveNodes + node, updatedAt = System.currentTimeMillis())
        }
    }
}
