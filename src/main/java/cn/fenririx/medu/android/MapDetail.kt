/*
 * Shows one cognitive map as a zoomable graph canvas above an indented node list, and sends every
 * change to the view model. MapDetail filters the project's nodes and edges down to this map and
 * builds one CognitiveGraph, which feeds both GraphCanvasPanel and nodeTreeRows. Dialogs are
 * driven by state in MapDetail that holds either a flag or a node id. Menus and rows set that
 * state, and each node dialog is shown only while its id still matches a node of this map. The fit
 * token passed to the canvas keys its fit-to-view effect, so a change to it refits the view.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlin.math.min
import kotlin.math.roundToInt

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.CognitiveGraph
import cn.fenririx.medu.android.data.CognitiveGraphLayoutEngine
import cn.fenririx.medu.android.data.CognitiveMap
import cn.fenririx.medu.android.data.CognitiveMapEditor
import cn.fenririx.medu.android.data.CognitiveNode
import cn.fenririx.medu.android.data.KnowledgeEdge
import cn.fenririx.medu.android.data.KnowledgeMapKind
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.ui.MeduRootViewModel

// Node box size on the canvas, in canvas units (pixels at scale 1).
private const val GraphNodeWidth = 150f
private const val GraphNodeHeight = 56f
/**
 * Extra room, in canvas units, added on every side of the graph's bounds when the view is fitted.
 */
private const val GraphFitMargin = 24f

/** One map: its menu, node search, the graph canvas with handwriting, and the node tree. */
@Composable
internal fun MapDetail(
    project: LearningProject,
    map: CognitiveMap,
    language: AppLanguage,
    viewModel: MeduRootViewModel,
    onBack: () -> Unit,
    onEditMap: () -> Unit,
    onDeleteMap: () -> Unit,
) {
    // These holders are read and written through .value. The id holders pick the node a dialog
    // works on, and that dialog is drawn only while the id matches a node below.
    val fitGraphToken = FitGraphTokenState()
    val editingNodeId = EditingNodeIdState()
    val movingNodeId = MovingNodeIdState()
    val reorderingNodeId = ReorderingNodeIdState()
    val deletingNodeId = DeletingNodeIdState()
    val nodeSearch = NodeSearchState()
    // Kept as a MutableState rather than a delegate so the state itself can be handed to the
    // action helpers that close the menu.
    val mapMenuOpen = remember { mutableStateOf(false) }
    // These flags and ids use rememberSaveable, so they survive recreation of the screen.
    // pendingEdgeId below uses plain remember and does not.
    var showHandwriting by rememberSaveable { mutableStateOf(false) }
    var showNodeSearch by rememberSaveable { mutableStateOf(false) }
    var showAddNode by rememberSaveable { mutableStateOf(false) }
    var parentForNewNode by rememberSaveable { mutableStateOf<String?>(null) }
    var openCardId by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingEdgeId by remember { mutableStateOf<String?>(null) }

    // All lists are rebuilt on each recomposition from the project, so any view model update is
    // reflected at once.
    val nodes = project.cognitiveNodes.filter { it.mapId == map.id }
    val nodeIds = nodes.map { it.id }.toSet()
    // An edge is kept only if both of its ends belong to this map.
    val edges = project.cognitiveEdges.filter { it.sourceId in nodeIds && it.targetId in nodeIds }
    val graph = CognitiveGraph(map, nodes, edges)
    // Null when rootNodeId matches no node of this map. It is passed that way to the add-node
    // action.
    val root = nodes.firstOrNull { it.id == map.rootNodeId }
    val query = nodeSearch.value.trim()
    // The query is trimmed, and a blank query matches nothing. For example, "  cell " matches a
    // node titled "Cell Biology", because case is ignored.
    val matchIds = if (query.isBlank()) emptySet() else nodes.filter { it.title.contains(query, ignoreCase = true) }.map { it.id }.toSet()
    val setMapMenuOpen: (Boolean) -> Unit = { mapMenuOpen.value = it }

    // A relationship card asked for from an edge opens as soon as it is linked.
    val pendingCardId = edges.firstOrNull { it.id == pendingEdgeId }?.linkedCardIds?.firstOrNull()
    // Keyed on the id, so the effect acts once per new id. Clearing pendingEdgeId makes
    // pendingCardId null again, and the re-run that follows does nothing.
    LaunchedEffect(pendingCardId) {
        if (pendingCardId != null) {
            openCardId = pendingCardId
            pendingEdgeId = null
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = language.text("返回", "Back"))
            }
            Column(Modifier.weight(1f)) {
                Text(map.title, color = PrimaryText, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(map.kind.localized(language), color = MutedText, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = { OpenNodeSearchAction(setMapMenuOpen) { showNodeSearch = it } }) { SearchIcon() }
            Box {
                IconButton(onClick = { mapMenuOpen.value = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = language.text("图谱菜单", "Map menu"))
                }
                DropdownMenu(expanded = mapMenuOpen.value, onDismissRequest = { mapMenuOpen.value = false }) {
                    DropdownMenuItem(
                        text = MapDetailAddNodeLabel(language),
                        onClick = { AddRootNodeAction(root, setMapMenuOpen, { parentForNewNode = it }, { showAddNode = it }) },
                    )
                    DropdownMenuItem(text = MapDetailEditMapLabel(language), onClick = MapDetailEditMapAction(onEditMap, mapMenuOpen))
                    DropdownMenuItem(
                        text = MapDetailAutoArrangeLabel(language),
                        onClick = MapDetailAutoArrangeAction(viewModel, project, map, mapMenuOpen, fitGraphToken),
                    )
                    DropdownMenuItem(
                        text = MapDetailResetLayoutLabel(language),
                        onClick = MapDetailResetLayoutAction(viewModel, project, map, mapMenuOpen, fitGraphToken),
                    )
                    DropdownMenuItem(text = { FitViewLabel(language) }, onClick = MapDetailFitGraphAction(mapMenuOpen, fitGraphToken))
                    DropdownMenuItem(
                        text = { SearchNodesLabel(language) },
                        onClick = { OpenNodeSearchAction(setMapMenuOpen) { showNodeSearch = it } },
                    )
                    DropdownMenuItem(
                        text = { HandwritingLabel(language, showHandwriting) },
                        onClick = { ToggleHandwritingAction(showHandwriting, setMapMenuOpen) { showHandwriting = it } },
                    )
                    // Clearing is offered only when the map has some handwriting to clear.
                    DropdownMenuItem(
                        text = { ClearHandwritingLabel(language) },
                        enabled = !map.handwriting.isEmpty,
                        onClick = { ClearHandwritingAction(project, map, viewModel, setMapMenuOpen) },
                    )
                    DropdownMenuItem(text = { DeleteMapLabel(language) }, onClick = { DeleteMapClickAction(onDeleteMap, setMapMenuOpen) })
                }
            }
        }

        if (showNodeSearch) {
            NodeSearchBar(nodes, nodeSearch, matchIds, language, onClose = { showNodeSearch = false })
        }

        GraphCanvasPanel(
            project = project,
            map = map,
            graph = graph,
            language = language,
            viewModel = viewModel,
            fitGraphToken = fitGraphToken.value,
            matchIds = matchIds,
            showHandwriting = showHandwriting,
            onEdgeCard = { edge, menuOpen ->
                val cardId = edge.linkedCardIds.firstOrNull { id -> project.savedCards.any { it.id == id } }
                if (cardId != null) {
                    // graphEdgeOpenCardAction returns a handler, which is invoked here straight
                    // away.
                    graphEdgeOpenCardAction({ openCardId = it }, cardId, menuOpen)()
                } else {
                    menuOpen.value = false
                    pendingEdgeId = edge.id
                    viewModel.generateCognitiveEdgeCard(project.id, map.id, edge.id)
                }
            },
        )

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Keyed by node id. This needs nodeTreeRows to list each node only once, which its
            // seen set ensures.
            items(nodeTreeRows(graph), key = { it.first.id }) { (node, depth) ->
                NodeTreeRow(
                    node = node,
                    depth = depth,
                    isRoot = node.id == map.rootNodeId,
                    highlighted = node.id in matchIds,
                    hasCard = node.cardIds.any { id -> project.savedCards.any { it.id == id } },
                    language = language,
                    onAddChild = { parentForNewNode = it; showAddNode = true },
                    onEdit = { editingNodeId.value = it },
                    onMove = { movingNodeId.value = it },
                    onReorder = { reorderingNodeId.value = it },
                    onGenerateCard = { viewModel.generateCognitiveNodeCard(project.id, map.id, it.id) },
                    onOpenCard = { openCardId = node.cardIds.firstOrNull { id -> project.savedCards.any { it.id == id } } },
                    onDeleteRequest = { deletingNodeId.value = it },
                )
            }
        }
    }

    // Timeline maps get an extra date field in the node editor.
    val isTimeline = map.kind == KnowledgeMapKind.Timeline
    // parentForNewNode may be null here, and it is passed on as is.
    if (showAddNode) {
        NodeEditorDialog(
            node = null,
            isTimeline = isTimeline,
            language = language,
            onDismiss = { showAddNode = false },
            onSave = { title, summary, dateLabel ->
                viewModel.addNode(project.id, map.id, parentForNewNode, title, summary, dateLabel)
                showAddNode = false
            },
        )
    }
    // If the node being edited disappears from the map, the dialog stops showing, even though
    // editingNodeId keeps its value.
    nodes.firstOrNull { it.id == editingNodeId.value }?.let { node ->
        NodeEditorDialog(
            node = node,
            isTimeline = isTimeline,
            language = language,
            onDismiss = { editingNodeId.value = null },
            onSave = { title, summary, dateLabel ->
                viewModel.updateNode(project.id, map.id, node.id, title, summary, dateLabel)
                editingNodeId.value = null
            },
        )
    }
    // There is no confirm button, because tapping a candidate parent moves the node and closes the
    // dialog in one step.
    nodes.firstOrNull { it.id == movingNodeId.value }?.let { node ->
        AlertDialog(
            onDismissRequest = { movingNodeId.value = null },
            title = { MoveNodeLabel(language) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(language.text("把“${node.title}”移到：", "Move \"${node.title}\" under:"), color = MutedText)
                    CognitiveMapEditor.candidateParentNodesForMove(graph, node.id).forEach { candidate ->
                        Box(
                            Modifier.fillMaxWidth().clickable {
                                viewModel.moveNode(project.id, map.id, node.id, candidate.id)
                                movingNodeId.value = null
                            }.padding(vertical = 10.dp),
                        ) { NodeTitleText(candidate) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { movingNodeId.value = null }, content = MapDetailCancelLabel(language)) },
        )
    }
    nodes.firstOrNull { it.id == reorderingNodeId.value }?.let { parent ->
        val draftChildren = remember(parent.id) { mutableStateOf(CognitiveMapEditor.orderedChildren(nodes, parent.id)) }
        AlertDialog(
            onDismissRequest = { reorderingNodeId.value = null },
            title = { ReorderChildrenLabel(language) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    val children = draftChildren.value
                    if (children.isEmpty()) Text(language.text("没有子节点。", "No children."), color = MutedText)
                    children.forEachIndexed { index, child ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) { NodeTitleText(child) }
                            TextButton(
                                onClick = {
                                    val items = children.toMutableList()
                                    items.add(index - 1, items.removeAt(index))
                                    draftChildren.value = items
                                },
                                enabled = index > 0,
                            ) { ArrowUpIcon(); ReorderChildrenDialogUpLabel(language).invoke(this) }
                            // Enabled only for rows that are not last, so a move down always has a
                            // row below it.
                            TextButton(
                                onClick = ReorderChildrenDialogMoveDownAction(draftChildren, index),
                                enabled = index < children.size - 1,
                            ) { ArrowDownIcon(); ReorderChildrenDialogDownLabel(language).invoke(this) }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.reorderChildNodes(project.id, map.id, parent.id, draftChildren.value.map { it.id })
                    reorderingNodeId.value = null
                }) { Text(language.text("保存", "Save")) }
            },
            dismissButton = { TextButton(onClick = { reorderingNodeId.value = null }, content = MapDetailCancelLabel(language)) },
        )
    }
    // The prompt says the node's children are deleted along with it.
    nodes.firstOrNull { it.id == deletingNodeId.value }?.let { node ->
        AlertDialog(
            onDismissRequest = MapDetailCancelDeleteAction(deletingNodeId),
            title = { DeleteNodeLabel(language) },
            text = { Text(language.text("删除“${node.title}”及其子节点？", "Delete \"${node.title}\" and its children?")) },
            confirmButton = {
                TextButton(onClick = MapDetailDeleteConfirm(viewModel, project, node, deletingNodeId), content = MapDetailDeleteLabel(language))
            },
            dismissButton = { TextButton(onClick = MapDetailCancelDeleteAction(deletingNodeId), content = MapDetailCancelLabel(language)) },
        )
    }
    // Only shown when openCardId resolves to a saved card, so an id with no card behind it opens
    // nothing.
    project.savedCards.firstOrNull { it.id == openCardId }?.let { card ->
        LearningCardDialog(project, card, language, viewModel, onDismiss = { openCardId = null })
    }
}

/** Depth-first rows from the root in child order; nodes the root does not reach follow at depth 0. */
private fun nodeTreeRows(graph: CognitiveGraph): List<Pair<CognitiveNode, Int>> {
    val rows = mutableListOf<Pair<CognitiveNode, Int>>()
    // A node is listed only on its first visit, which guards against cycles and against nodes
    // reachable by more than one path.
    val seen = mutableSetOf<String>()
    fun visit(node: CognitiveNode, depth: Int) {
        if (!seen.add(node.id)) return
        rows += node to depth
        CognitiveMapEditor.orderedChildren(graph.nodes, node.id).forEach { visit(it, depth + 1) }
    }
    // The root's subtree comes first, with depths counted from the root at 0.
    graph.nodes.firstOrNull { it.id == graph.map.rootNodeId }?.let { visit(it, 0) }
    // A second pass over every node. Nodes already listed are skipped, and any others start new
    // subtrees at depth 0 in graph.nodes order. With root R over A, and an unreached O over P
    // where O comes before P, the rows are R0, A1, O0, P1.
    graph.nodes.forEach { visit(it, 0) }
    return rows
}

/**
 * One list row, indented 16 dp per depth level and tinted when it matches the search. Its menu
 * leaves out Move and Delete for the root, so the root cannot be moved or deleted from the list.
 */
@Composable
private fun NodeTreeRow(
    node: CognitiveNode,
    depth: Int,
    isRoot: Boolean,
    highlighted: Boolean,
    hasCard: Boolean,
    language: AppLanguage,
    onAddChild: (String) -> Unit,
    onEdit: (String) -> Unit,
    onMove: (String) -> Unit,
    onReorder: (String) -> Unit,
    onGenerateCard: (CognitiveNode) -> Unit,
    onOpenCard: () -> Unit,
    onDeleteRequest: (String) -> Unit,
) {
    // Menu state belongs to each row, and LazyColumn keeps it with the row's node id key.
    var menuOpen by remember { mutableStateOf(false) }
    val setMenuOpen: (Boolean) -> Unit = { menuOpen = it }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (depth * 16).dp)
            .clip(CompactShape)
            .background(if (highlighted) SoftCyan else CardBackground)
            .testTag("nodeRow:${node.title}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f).padding(start = 8.dp)) { NodeTitleText(node) }
        if (hasCard) {
            IconButton(onClick = onOpenCard) {
                Icon(Icons.Default.Description, contentDescription = language.text("打开卡片", "Open Card"), tint = AppBlue)
            }
        }
        Box {
            IconButton(onClick = { menuOpen = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = language.text("节点菜单", "Node menu"))
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(text = MapDetailAddNodeLabel(language), onClick = { addChildFromTree(node, onAddChild, setMenuOpen) })
                DropdownMenuItem(text = { EditNodeLabel(language) }, onClick = { editFromTree(node, onEdit, setMenuOpen) })
                if (!isRoot) {
                    DropdownMenuItem(text = { MoveNodeLabel(language) }, onClick = { setMenuOpen(false); onMove(node.id) })
                }
                DropdownMenuItem(text = { ReorderChildrenLabel(language) }, onClick = { reorderFromTree(node, onReorder, setMenuOpen) })
                DropdownMenuItem(text = { GenerateCardLabel(language) }, onClick = { generateCardFromTree(node, onGenerateCard, setMenuOpen) })
                if (!isRoot) {
                    DropdownMenuItem(text = { DeleteNodeLabel(language) }, onClick = { deleteNodeFromTree(node, onDeleteRequest, setMenuOpen) })
                }
            }
        }
    }
}

/**
 * A search field with a clear button, and below it up to five matching nodes to pick from. A match
 * whose title equals the raw, untrimmed field text is left out, so a picked suggestion drops from
 * the list.
 */
@Composable
private fun NodeSearchBar(
    nodes: List<CognitiveNode>,
    nodeSearch: MutableState<String>,
    matchIds: Set<String>,
    language: AppLanguage,
    onClose: () -> Unit,
) {
    val setQuery: (String) -> Unit = { nodeSearch.value = it }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = nodeSearch.value,
                onValueChange = setQuery,
                leadingIcon = { SearchIcon() },
                placeholder = { SearchNodesLabel(language) },
                trailingIcon = if (nodeSearch.value.isNotEmpty()) {
                    { IconButton(onClick = { ClearNodeSearchAction(setQuery) }) { Icon(Icons.Default.Close, language.text("清除", "Clear")) } }
                } else null,
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onClose) { Text(language.text("关闭", "Close")) }
        }
        // matchIds comes from the trimmed query, but this comparison uses the field text exactly
        // as typed.
        nodes.filter { it.id in matchIds && it.title != nodeSearch.value }.take(5).forEach { node ->
            Box(Modifier.fillMaxWidth().clickable { SelectNodeSearchAction(node, setQuery) }.padding(8.dp)) { NodeTitleText(node) }
        }
    }
}

/** The pan/zoom canvas: edges, nodes that can be dragged, edge card buttons, and the handwriting overlay. */
@Composable
private fun GraphCanvasPanel(
    project: LearningProject,
    map: CognitiveMap,
    graph: CognitiveGraph,
    language: AppLanguage,
    viewModel: MeduRootViewModel,
    fitGraphToken: Int,
    matchIds: Set<String>,
    showHandwriting: Boolean,
    onEdgeCard: (KnowledgeEdge, MutableState<Boolean>) -> Unit,
) {
    // Pan and scale holders are remembered once per composition of the panel. Gestures and the fit
    // effect change them through .value.
    val panX = remember { initialGraphPanX() }
    val panY = remember { initialGraphPanY() }
    val scale = remember { initialGraphScale() }
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // Nodes without a stored position take the layout engine's place for them.
    val laidOut = remember(graph) { CognitiveGraphLayoutEngine.autoArrange(graph).nodes.associateBy { it.id } }
    // Each axis falls back on its own: the stored coordinate first, then the layout engine's, then
    // 0. A node with only canvasX stored still takes the engine's Y.
    val positions = graph.nodes.associate { node ->
        val laid = laidOut[node.id]
        node.id to Offset(node.canvasX ?: laid?.canvasX ?: 0f, node.canvasY ?: laid?.canvasY ?: 0f)
    }
    // The fit effect reads positions through this instead of being keyed on them, so dragging a
    // node does not refit the view.
    val latestPositions by rememberUpdatedState(positions)

    // Runs when the token changes and when the canvas is measured or resized. Before the first
    // measurement the size is zero and nothing happens.
    LaunchedEffect(fitGraphToken, canvasSize) {
        val points = latestPositions.values
        if (points.isEmpty() || canvasSize == IntSize.Zero) return@LaunchedEffect
        // Bounds are the node corners plus the node box and the margin. For nodes at (0,0) and
        // (300,100) the box starts at (-24,-24) and is 498 by 204 units.
        val minX = points.minOf { it.x } - GraphFitMargin
        val minY = points.minOf { it.y } - GraphFitMargin
        val width = points.maxOf { it.x } + GraphNodeWidth + GraphFitMargin - minX
        val height = points.maxOf { it.y } + GraphNodeHeight + GraphFitMargin - minY
        // On a 900 by 400 canvas, that gives min(1.807, 1.961) = 1.807. The clamp keeps the zoom
        // between 0.55 and 2.3, so a very large graph may not fit fully.
        val fit = min(canvasSize.width / width, canvasSize.height / height).coerceIn(0.55f, 2.3f)
        scale.value = fit
        // The scaled box is centered with the min corner moved in. In the example, panX = (900 -
        // 900) / 2 + 24 × 1.807 ≈ 43.4 and panY = (400 - 368.6) / 2 + 43.4 ≈ 59.1.
        panX.value = (canvasSize.width - width * fit) / 2f - minX * fit
        panY.value = (canvasSize.height - height * fit) / 2f - minY * fit
    }

    // Converts canvas units to screen pixels using the current scale and pan. centerOf gives null
    // for ids with no position.
    fun toScreen(point: Offset) = Offset(point.x * scale.value + panX.value, point.y * scale.value + panY.value)
    fun centerOf(id: String): Offset? =
        positions[id]?.let { toScreen(Offset(it.x + GraphNodeWidth / 2f, it.y + GraphNodeHeight / 2f)) }

    val density = LocalDensity.current
    // onSizeChanged feeds canvasSize, which triggers the first fit. pointerInput(Unit) builds its
    // handler once, and that handler works on the pan and scale holders themselves.
    Box(
        Modifier
            .fillMaxWidth()
            .height(340.dp)
            .clipToBounds()
            .background(StrongCard)
            .onSizeChanged { canvasSize = it }
            .pointerInput(Unit) { detectTransformGestures(onGesture = graphCanvasTransformHandler(panX, panY, scale)) }
            .testTag("graphCanvas"),
    ) {
        // Edges are drawn on this Canvas first, so the node boxes composed after it sit on top of
        // the lines.
        Canvas(Modifier.fillMaxSize()) {
            graph.edges.forEach { edge ->
                val from = centerOf(edge.sourceId) ?: return@forEach
                val to = centerOf(edge.targetId) ?: return@forEach
                drawLine(MutedText, from, to, strokeWidth = 2f)
            }
        }
        // key keeps each node's remembered state and drag detector with its own node if the list
        // order changes.
        graph.nodes.forEach { node ->
            key(node.id) {
                val position = positions.getValue(node.id)
                // The drag detector starts once per node id. These updated states let its callback
                // see the current node, position, project and map rather than the ones captured
                // when it started.
                val currentNode by rememberUpdatedState(node)
                val currentPosition by rememberUpdatedState(position)
                val currentProject by rememberUpdatedState(project)
                val currentMap by rememberUpdatedState(map)
                val screen = toScreen(position)
                Box(
                    Modifier
                        .offset { IntOffset(screen.x.roundToInt(), screen.y.roundToInt()) }
                        .size(with(density) { (GraphNodeWidth * scale.value).toDp() }, with(density) { (GraphNodeHeight * scale.value).toDp() })
                        .clip(CompactShape)
                        .background(CardBackground)
                        .border(if (node.id in matchIds) 3.dp else 1.dp, if (node.id in matchIds) AppAccent else AppBorder, CompactShape)
                        .pointerInput(node.id) {
                            // Each drag event builds a handler from the latest values and applies
                            // that event to it.
                            detectDragGestures { change, dragAmount ->
                                graphNodeDragHandler(
                                    currentNode, currentPosition.x, currentPosition.y, viewModel, currentProject, currentMap, scale,
                                )(change, dragAmount)
                            }
                        }
                        .padding(horizontal = 6.dp)
                        .testTag("graphNode:${node.title}"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        node.title,
                        color = PrimaryText,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = with(density) { (13f * scale.value).toSp() },
                    )
                }
            }
        }
        // Edge buttons are composed after the nodes, so they lie above them at each edge's
        // midpoint.
        graph.edges.forEach { edge ->
            key(edge.id) {
                val from = centerOf(edge.sourceId)
                val to = centerOf(edge.targetId)
                if (from != null && to != null) {
                    // One menu state per edge. It is handed to onEdgeCard so the caller can close
                    // the menu.
                    val menuOpen = remember { mutableStateOf(false) }
                    val mid = Offset((from.x + to.x) / 2f, (from.y + to.y) / 2f)
                    // Moving back by 11 dp, half of the 22 dp button, centers the button on the
                    // midpoint.
                    Box(Modifier.offset { IntOffset(mid.x.roundToInt() - 11.dp.roundToPx(), mid.y.roundToInt() - 11.dp.roundToPx()) }) {
                        Box(
                            Modifier
                                .size(22.dp)
                                .clip(CircleShape)
                                .background(SoftCyan)
                                .clickable { menuOpen.value = true },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Default.Link, contentDescription = language.text("关系", "Relationship"), tint = AppBlue, modifier = Modifier.size(14.dp))
                        }
                        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                            DropdownMenuItem(text = { GraphEdgeActionButtonLabel(language) }, onClick = { onEdgeCard(edge, menuOpen) })
                        }
                    }
                }
            }
        }
        // Added last, so it is the topmost layer. It gets the same pan and scale as the graph, so
        // its strokes stay lined up with the nodes.
        HandwritingOverlay(
            notebook = map.handwriting,
            panX = panX.value,
            panY = panY.value,
            scale = scale.value,
            drawing = showHandwriting,
            onNotebookChange = { viewModel.updateMapHandwriting(project.id, map.id, it) },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * One dialog serves both cases: a null node means add, and any other node means edit. The fields
 * start from the node's values and survive recreation. Save needs a non-blank title, and it passes
 * the date only for timeline maps, otherwise null.
 */
@Composable
private fun NodeEditorDialog(
    node: CognitiveNode?,
    isTimeline: Boolean,
    language: AppLanguage,
    onDismiss: () -> Unit,
    onSave: (String, String, String?) -> Unit,
) {
    var title by rememberSaveable { mutableStateOf(node?.title.orEmpty()) }
    var summary by rememberSaveable { mutableStateOf(node?.summary.orEmpty()) }
    var dateLabel by rememberSaveable { mutableStateOf(node?.timelineDateLabel.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { if (node == null) MapDetailAddNodeLabel(language)() else EditNodeLabel(language) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text(language.text("标题", "Title")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = summary,
                    onValueChange = { summary = it },
                    label = { Text(language.text("摘要", "Summary")) },
                    modifier = Modifier.fillMaxWidth(),
                )
                if (isTimeline) {
                    OutlinedTextField(
                        value = dateLabel,
                        onValueChange = { dateLabel = it },
                        label = { Text(language.text("时间", "Date")) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(title, summary, dateLabel.takeIf { isTimeline }) }, enabled = title.isNotBlank()) {
                Text(language.text("保存", "Save"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = MapDetailCancelLabel(language)) },
    )
}
