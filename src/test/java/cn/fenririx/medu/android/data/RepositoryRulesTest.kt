/*
 * Runs a real MeduRepository under Robolectric with its API base URL pointed at a local port,
 * drives it through its public methods and polls its state flows. setUp must finish the startup
 * wait before it changes the language. tearDown clears the system property so later tests do not
 * inherit it. One test walks a new project through its setup phases, and the other checks what
 * node deletion keeps and removes.
 */
package cn.fenririx.medu.android.data

import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the repository itself applies: the teacher's setup phases and node deletion. */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private lateinit var repository: MeduRepository

    @Before
    fun setUp() {
        // No server is reachable, so the account stays signed out and remote AI is unavailable.
        System.setProperty("medu.api.baseUrl", "http://127.0.0.1:9")
        repository = MeduRepository(ApplicationProvider.getApplicationContext())
        // Startup restores the saved state first; wait for it before changing anything.
        waitFor { !repository.account.value.isBootstrapping }
        repository.setLanguage(AppLanguage.English)
    }

    @After
    fun tearDown() {
        System.clearProperty("medu.api.baseUrl")
    }

    /**
     * This polls on the test thread every 20 ms; the condition is tested before the deadline, and
     * check throws IllegalStateException after 10 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * This returns the selected project; first throws if none is selected.
     */
    private fun project(): LearningProject =
        repository.state.value.let { state -> state.projects.first { it.id == state.selectedProjectId } }

    @Test
    fun teacherMovesFromClarificationThroughDiagnosticToTheRemoteTeacher() {
        // The phase is checked without waiting, so createProject sets it before returning.
        repository.createProject("Kotlin coroutines", "I am a beginner, 3 hours a week")
        val id = project().id
        assertEquals(ProjectSetupPhase.Clarification, project().setupPhase)

        repository.sendMessage(id, "I want to write Android apps at work")
        // The first reply moves the project on to Diagnostic.
        waitFor { project().setupPhase == ProjectSetupPhase.Diagnostic }

        repository.sendMessage(id, "Suspending functions pause because the dispatcher resumes them later")
        waitFor { project().setupPhase == ProjectSetupPhase.TeachingLoop }
        // Finishing the diagnostic yields one plan, one snapshot and a closing message.
        assertEquals(1, project().learningPlans.size)
        assertEquals(1, project().snapshots.size)
        assertTrue(project().messages.last().content.startsWith("Diagnostic complete."))

        // Past the diagnostic, replies come from the remote teacher; with no server the chat says so.
        repository.sendMessage(id, "What is a coroutine scope?")
        // The wait is on the message count reaching seven, which is this question's reply.
        waitFor { project().messages.size == 7 }
        assertEquals(ChatRole.Assistant, project().messages.last().role)
        assertTrue(project().messages.last().content.startsWith("Remote AI is not connected"))
        // A failed remote reply leaves the phase unchanged.
        assertEquals(ProjectSetupPhase.TeachingLoop, project().setupPhase)
    }

    @Test
    fun deletingANodeRemovesItsSubtreeAndEveryEdgeToItButNeverTheRoot() {
        repository.createProject("Biology", "")
        val id = project().id
        repository.createMap(id, "Cells", KnowledgeMapKind.Tree)
        val map = project().cognitiveMaps.single()
        val root = map.rootNodeId!!
        repository.addNode(id, map.id, root, "Cell")
        val cell = project().cognitiveNodes.single { it.title == "Cell" }
        repository.addNode(id, map.id, cell.id, "Nucleus")
        // The parent is null here; the edge count of three and the later checks show that Tissue
        // is attached under the root.
        repository.addNode(id, map.id, null, "Tissue")
        val tissue = project().cognitiveNodes.single { it.title == "Tissue" }
        assertEquals(3, project().cognitiveEdges.size)

        // Deleting Cell takes Nucleus with it and drops every edge to either node.
        repository.deleteNode(id, cell.id)
        assertEquals(setOf(root, tissue.id), project().cognitiveNodes.map { it.id }.toSet())
        assertEquals(listOf(tissue.id), project().cognitiveNodes.single { it.id == root }.childIds)
        assertEquals(listOf(root to tissue.id), project().cognitiveEdges.map { it.sourceId to it.targetId })

        val before = project()
        // Deleting the root is ignored, and the nodes compare equal afterwards.
        repository.deleteNode(id, root)
        assertEquals(before.cognitiveNodes, project().cognitiveNodes)
    }
}
