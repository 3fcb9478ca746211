/*
 * Runs the Maps tab end to end through MainActivity on a fixed 400×860 dp Robolectric screen, with
 * StandInServerRule wrapped around the compose rule. Each test first calls start to make one
 * English project named Biology. It then drives the UI by text, content descriptions and test tags
 * such as nodeRow:<title> and graphNode:<title>. Results are read back from the view model's
 * appState through project, map and node. Those readers use single, so each read also asserts that
 * exactly one map, or one node with that title, exists. Every UI step is followed by
 * compose.waitUntil on stored state before the next check.
 */
package cn.fenririx.medu.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.CognitiveMap
import cn.fenririx.medu.android.data.CognitiveNode
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.data.ProjectTeacherTone
import cn.fenririx.medu.android.data.ProjectTextbook
import cn.fenririx.medu.android.ui.MeduRootViewModel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Maps tab through MainActivity: maps, the node tree, the graph canvas, node cards and handwriting. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class MapsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandInServerRule()).around(compose)

    /**
     * Looked up on each read; the provider returns the activity's existing instance, so reads see
     * the state the screens show.
     */
    private val viewModel: MeduRootViewModel
        get() = ViewModelProvider(compose.activity)[MeduRootViewModel::class.java]

    /** English, and a project made through the view model once the saved state and session are restored. */
    private fun start(textbooks: List<ProjectTextbook> = emptyList()) {
        // The collector runs in viewModelScope and lives as long as the view model, keeping a
        // subscriber on accountState while the wait reads its value.
        viewModel.viewModelScope.launch { viewModel.accountState.collect {} }
        // waitUntil throws a timeout error after 30 s if start-up never ends.
        compose.waitUntil(30_000) { !viewModel.accountState.value.isBootstrapping }
        viewModel.setLanguage(AppLanguage.English)
        viewModel.createProject("Biology", "Beginner", ProjectTeacherTone.Standard, textbooks)
        compose.waitUntil(30_000) { viewModel.appState.value.projects.isNotEmpty() }
    }

    private fun project(): LearningProject = viewModel.appState.value.projects.first()
    /**
     * single throws on zero maps or more than one, so each test makes exactly one map.
     */
    private fun map(): CognitiveMap = project().cognitiveMaps.single()
    /**
     * Throws when no node or two nodes carry the title, so each test keeps its node titles
     * distinct.
     */
    private fun node(title: String): CognitiveNode = project().cognitiveNodes.single { it.title == title }

    /** Creates a map through the Maps tab and opens it. */
    private fun openNewMap(title: String) {
        compose.onNodeWithText("Maps").performClick()
        compose.onNodeWithText("New Map").performClick()
        // Assumes the new-map dialog shows exactly one text field; onNode fails when several
        // match.
        compose.onNode(hasSetTextAction()).performTextReplacement(title)
        compose.onNodeWithText("Save").performClick()
        // Open is pressed only once the map is stored; with one map there is one Open button to
        // match.
        compose.waitUntil(20_000) { project().cognitiveMaps.size == 1 }
        compose.onNodeWithText("Open").performClick()
    }

    private fun mapMenu(item: String) {
        compose.onNodeWithContentDescription("Map menu").performClick()
        compose.onNodeWithText(item).performClick()
    }

    private fun nodeMenu(title: String, item: String) {
        // Each row has its own Node menu button; the ancestor tag narrows the match to the row for
        // this title, so onNode finds exactly one.
        compose.onNode(hasContentDescription("Node menu") and hasAnyAncestor(hasTestTag("nodeRow:$title"))).performClick()
        compose.onNodeWithText(item).performClick()
    }

    private fun addNode(title: String) {
        // The node editor's field is the editable node whose text includes Title; its content is
        // replaced by the new title.
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextReplacement(title)
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(20_000) { project().cognitiveNodes.any { it.title == title } }
    }

    @Test
    fun nodesAreAddedReorderedMovedAndDeleted() {
        start()
        openNewMap("Cells")
        // Making a map also makes a root node with the map's title, which must be the map's
        // rootNodeId.
        val root = node("Cells")
        assertEquals(root.id, map().rootNodeId)

        mapMenu("Add Node")
        addNode("Membrane")
        // Added through Cells' own node menu, so Nucleus becomes a child of the root; Membrane,
        // added from the map menu, is a child too, as the reorder check shows.
        nodeMenu("Cells", "Add Node")
        addNode("Nucleus")
        val (membrane, nucleus) = node("Membrane") to node("Nucleus")
        assertEquals(root.id, nucleus.parentId)

        nodeMenu("Cells", "Reorder Children")
        // The first Down in the dialog moves the first child down: [Membrane, Nucleus] becomes
        // [Nucleus, Membrane], which the wait below expects.
        compose.onAllNodes(hasText("Down") and hasAnyAncestor(isDialog())).onFirst().performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(20_000) { node("Cells").childIds == listOf(nucleus.id, membrane.id) }

        nodeMenu("Nucleus", "Move Node")
        // Clicks Membrane inside the move dialog, not the row behind it, choosing it as the new
        // parent.
        compose.onNode(hasText("Membrane") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(20_000) { node("Nucleus").parentId == membrane.id }
        assertEquals(listOf(nucleus.id), node("Membrane").childIds)

        nodeMenu("Membrane", "Delete node")
        compose.onNodeWithText("Delete \"Membrane\" and its children?").assertExists()
        compose.onNodeWithText("Delete").performClick()
        // Deleting Membrane also removes Nucleus, now its child, leaving only the root; the edge
        // check then confirms no edge still ends at Nucleus or starts at Membrane.
        compose.waitUntil(20_000) { project().cognitiveNodes.map { it.id } == listOf(root.id) }
        assertTrue(project().cognitiveEdges.none { it.targetId == nucleus.id || it.sourceId == membrane.id })
    }

    @Test
    fun draggedNodeKeepsItsPlaceUntilAutoArrange() {
        start()
        openNewMap("Cells")
        assertNull(node("Cells").canvasX)
        // A 300 ms swipe from the node's centre by (120, 80) px drags it; canvasX is null before
        // the drag and again after Auto Arrange.
        compose.onNodeWithTag("graphNode:Cells").performTouchInput { swipe(center, center + Offset(120f, 80f), 300) }
        compose.waitUntil(20_000) { node("Cells").canvasX != null }
        val dragged = node("Cells")
        assertNotEquals(0f, dragged.canvasX)

        // The place is kept: leaving the map and opening it again does not move the node.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Open").performClick()
        // Compared with the value read before leaving, so reopening the map must keep the dragged
        // position.
        assertEquals(dragged.canvasX, node("Cells").canvasX)

        mapMenu("Auto Arrange")
        compose.waitUntil(20_000) { node("Cells").canvasX == null }
    }

    @Test
    fun nodeCardIsGeneratedAndHandwritingIsDrawnAndCleared() {
        start()
        openNewMap("Photosynthesis")

        nodeMenu("Photosynthesis", "Generate Card")
        // The card is saved and linked to a node of the map; the node row opens it.
        compose.waitUntil(30_000) { project().cognitiveNodes.any { it.cardIds.isNotEmpty() } }
        val cardId = project().cognitiveNodes.first { it.cardIds.isNotEmpty() }.cardIds.first()
        val card = project().savedCards.single { it.id == cardId }
        compose.onNodeWithContentDescription("Open Card").performClick()
        // onAllNodes with onFirst, as the card title may appear in more than one node once the
        // card is open.
        compose.onAllNodesWithText(card.title).onFirst().assertExists()
        compose.onNodeWithContentDescription("Close knowledge card").performClick()

        mapMenu("Handwrite Notes")
        // One swipe inside the handwriting area must give exactly one stroke with more than one
        // sampled point.
        compose.onNodeWithTag("handwriting").performTouchInput { swipe(Offset(20f, 20f), Offset(200f, 120f), 300) }
        compose.waitUntil(20_000) { map().handwriting.strokes.size == 1 }
        assertTrue(map().handwriting.strokes.single().points.size > 1)

        mapMenu("Clear Handwriting")
        compose.waitUntil(20_000) { map().handwriting.strokes.isEmpty() }
    }

    @Test
    fun knowledgeMemoryMakesACardAndAMapFromATextbookChunk() {
        val textbook = ProjectTextbook(
            name = "Cells.txt",
            excerpt = "The cell membrane controls what enters and leaves the cell. The nucleus holds the genetic material.",
        )
        start(listOf(textbook))
        compose.waitUntil(20_000) { project().knowledgeChunks.isNotEmpty() }
        val chunk = project().knowledgeChunks.first()

        viewModel.saveKnowledgeMemoryCard(project().id, chunk.id)
        // The card is found by its sourceChunkID render hint equal to the chunk's id.
        compose.waitUntil(20_000) { project().savedCards.any { it.renderHints["sourceChunkID"] == chunk.id } }
        // The same chunk is saved once.
        viewModel.saveKnowledgeMemoryCard(project().id, chunk.id)
        // waitForIdle rather than waitUntil, as the second call must add nothing; the count below
        // must still be 1.
        compose.waitForIdle()
        assertEquals(1, project().savedCards.count { it.renderHints["sourceChunkID"] == chunk.id })

        viewModel.generateKnowledgeMemoryMap(project().id, chunk.id)
        compose.waitUntil(30_000) { project().cognitiveMaps.isNotEmpty() }
        val memoryMap = map()
        // The generated map's root node must exist and belong to this map.
        assertTrue(project().cognitiveNodes.any { it.mapId == memoryMap.id && it.id == memoryMap.rootNodeId })
        compose.onNodeWithText("Maps").performClick()
        compose.onNodeWithText(memoryMap.title).assertExists()
    }
}
