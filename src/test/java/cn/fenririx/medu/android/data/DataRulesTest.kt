/*
 * Plain JVM tests, with no Android runner, of the data rules: quiz grading by
 * InteractiveQuizEvaluator, map edits and layout, the backup codec, card pages and saved-card
 * order, and folder moves and deletion. Each test builds small fixed inputs and checks exact
 * outputs. A refused or no-op edit is checked with assertSame, so those functions must return the
 * very same instance, not an equal copy.
 */
package cn.fenririx.medu.android.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The rules that the quiz, map, backup, card and folder jobs rest on. */
class DataRulesTest {
    private val en = AppLanguage.English

    @Test
    fun quizGradingScoresRightWrongAndPartialAnswers() {
        // Only kind, correct answer and keywords vary; every other field is fixed, so the scores
        // below depend on these alone.
        fun question(kind: InteractiveQuizQuestionKind, answer: String?, keywords: List<String> = emptyList()) =
            InteractiveQuizQuestion(
                prompt = "p", kind = kind, dimension = SkillDimension.Fundamentals, difficulty = QuizDifficulty.Medium,
                correctAnswer = answer, expectedKeywords = keywords, explanation = "hint",
            )
        val choice = question(InteractiveQuizQuestionKind.MultipleChoice, "B")
        val trueFalse = question(InteractiveQuizQuestionKind.TrueFalse, "false")
        val short = question(InteractiveQuizQuestionKind.ShortAnswer, null, listOf("photosynthesis", "chlorophyll", "sunlight", "glucose"))
        val paper = InteractiveQuizPaper(projectTitle = "Bio", questions = listOf(choice, trueFalse, short))

        // " b " still matches "B", so answers are trimmed and compared without case; "yes" is not
        // read as "false" and scores 0.
        val summary = InteractiveQuizEvaluator.evaluate(
            paper,
            listOf(QuizAttemptAnswer(choice.id, " b "), QuizAttemptAnswer(trueFalse.id, "yes"), QuizAttemptAnswer(short.id, "uses sunlight")),
            en,
        )
        assertEquals(3, summary.totalCount)
        // Only the choice counts as correct; the short answer's partial credit does not.
        assertEquals(1, summary.correctCount)
        assertEquals(listOf(1.0, 0.0), summary.results.take(2).map { it.correctness })
        // One of four keywords in a short answer: 0.25 * 0.55 + 0.25 + 0.15, below the 0.72 mark.
        assertEquals(0.5375, summary.results[2].correctness, 1e-9)
        assertFalse(summary.results[2].isCorrect)
        // With equal default weights the score is the mean correctness times 100: (1.0 + 0.0 +
        // 0.5375) / 3 * 100 = 51.25.
        assertEquals((1.0 + 0.5375) / 3 * 100, summary.scorePercent, 1e-9)
        // There is one evidence entry per question.
        assertEquals(3, summary.evidence.size)
        // Weights below 1.0 in total still give a fully correct paper 100.
        val light = choice.copy(scoreWeight = 0.3)
        val lightPaper = InteractiveQuizPaper(projectTitle = "Bio", questions = listOf(light))
        assertEquals(100.0, InteractiveQuizEvaluator.evaluate(lightPaper, listOf(QuizAttemptAnswer(light.id, "B")), en).scorePercent, 1e-9)

        // The Chinese 否 is accepted as false for a true/false question even when the language is
        // English.
        assertTrue(InteractiveQuizEvaluator.immediateFeedback(trueFalse, "否", en).isPositive)
        // An empty answer never gives positive feedback.
        assertFalse(InteractiveQuizEvaluator.immediateFeedback(choice, "", en).isPositive)
    }

    @Test
    fun mapNodeMovesStayAcyclicAndLayoutPlacesNodesByDepthAndOrder() {
        // r has children a and c, and a has child b; only r→a and a→b have edges, so c hangs under
        // r without one.
        val map = CognitiveMap(id = "m", title = "Map", kind = KnowledgeMapKind.Tree, rootNodeId = "r")
        val nodes = listOf(
            CognitiveNode(id = "r", mapId = "m", title = "root", childIds = listOf("a", "c")),
            CognitiveNode(id = "a", mapId = "m", parentId = "r", title = "a", childIds = listOf("b")),
            CognitiveNode(id = "b", mapId = "m", parentId = "a", title = "b"),
            CognitiveNode(id = "c", mapId = "m", parentId = "r", title = "c"),
        )
        val edges = listOf(
            KnowledgeEdge(mapId = "m", sourceId = "r", targetId = "a", relation = EdgeRelationType.PartOf),
            KnowledgeEdge(mapId = "m", sourceId = "a", targetId = "b", relation = EdgeRelationType.PartOf),
        )
        val graph = CognitiveGraph(map, nodes, edges)

        // No node goes under its own descendant, and the root never moves.
        assertFalse(CognitiveMapEditor.canMoveNode(graph, "a", "b"))
        // A refused move returns the same graph instance.
        assertSame(graph, CognitiveMapEditor.moveNode(graph, "a", "b"))
        assertFalse(CognitiveMapEditor.canMoveNode(graph, "r", "c"))
        // a's own subtree (a and b) is excluded; r is filtered out before comparing, so only the
        // non-root candidates are checked, and c is the only one.
        assertEquals(listOf("c"), CognitiveMapEditor.candidateParentNodesForMove(graph, "a").map { it.id }.filter { it != "r" })

        // Moving b under c rewires both parent lists and replaces the a→b edge with c→b, while r→a
        // stays.
        val moved = CognitiveMapEditor.moveNode(graph, "b", "c")
        val byId = moved.nodes.associateBy { it.id }
        assertEquals("c", byId.getValue("b").parentId)
        assertEquals(emptyList<String>(), byId.getValue("a").childIds)
        assertEquals(listOf("b"), byId.getValue("c").childIds)
        assertEquals(setOf("r" to "a", "c" to "b"), moved.edges.map { it.sourceId to it.targetId }.toSet())

        // Through the project transform a null parent changes nothing.
        val project = LearningProject(title = "P", goal = "", cognitiveMaps = listOf(map), cognitiveNodes = nodes, cognitiveEdges = edges)
        // NodeMove is applied as a function of the project.
        assertSame(project, NodeMove("b", null, "m")(project))

        // Depth-first order r, a, b, c; Tree places x by depth and y by order.
        val arranged = CognitiveGraphLayoutEngine.autoArrange(graph).nodes.associateBy { it.id }
        // b sits at depth 2 and third in order, and c at depth 1 and fourth, so c has the smaller
        // x and the larger y.
        assertEquals(404f to 296f, arranged.getValue("b").canvasX to arranged.getValue("b").canvasY)
        assertEquals(226f to 412f, arranged.getValue("c").canvasX to arranged.getValue("c").canvasY)
        // The graph is rebuilt without edges, and the reset clears every canvas position to null.
        val reset = CognitiveGraphLayoutEngine.resetCanvasLayout(CognitiveGraph(map, arranged.values.toList()))
        assertTrue(reset.nodes.all { it.canvasX == null && it.canvasY == null })
    }

    @Test
    fun backupDocumentRoundTripsAndInvalidDocumentsAreRejected() {
        val folder = WorkspaceFolder(id = "f1", name = "School")
        val map = CognitiveMap(id = "m", projectId = "p", title = "Map", rootNodeId = "r",
            handwriting = HandwritingNotebook().addStroke(InkStroke(points = listOf(InkPoint(1f, 2f)), colorHex = "#000000", width = 3f)))
        val project = LearningProject(
            id = "p", title = "Biology", goal = "Pass", folderId = "f1", cognitiveMaps = listOf(map),
            cognitiveNodes = listOf(CognitiveNode(id = "r", mapId = "m", title = "root", canvasX = 10f)),
        )
        val state = AppPersistedState(workspaceFolders = listOf(folder), projects = listOf(project))

        // Data-class equality after a round trip means every field survives encoding, including
        // the ink stroke and canvasX.
        val decoded = WorkspaceBackupEngine.decode(WorkspaceBackupEngine.encode(state)).state
        assertEquals(state, decoded)

        // Only IllegalArgumentException counts as a rejection; fail throws an AssertionError,
        // which the catch does not swallow, and any other exception also fails the test.
        fun rejects(json: String) {
            try {
                WorkspaceBackupEngine.decode(json)
                fail("accepted: $json")
            } catch (expected: IllegalArgumentException) {
            }
        }
        rejects("""{"format":"other","schemaVersion":4,"state":{}}""")
        // The known format name with schema version 5 is still refused.
        rejects("""{"format":"medu-android-backup","schemaVersion":5,"state":{}}""")
        // copy keeps the id, so this gives two projects sharing one id.
        rejects(WorkspaceBackupEngine.encode(state.copy(projects = listOf(project, project.copy(title = "Copy")))))
        // f1 and f2 each name the other as parent, which forms a cycle.
        rejects(WorkspaceBackupEngine.encode(state.copy(workspaceFolders = listOf(
            WorkspaceFolder(id = "f1", name = "A", parentId = "f2"), WorkspaceFolder(id = "f2", name = "B", parentId = "f1"),
        ))))
    }

    @Test
    fun cardBookPagesAndSavedCardReorder() {
        val card = LearningCard(
            title = "Loops", summary = "Repeat work", format = LearningCardFormat.CodeWalkthrough,
            sections = listOf(
                LearningCardSection(title = "Idea", content = "- first\n- second"),
                LearningCardSection(title = "Code", content = "fun main() { }", type = LearningCardSectionType.Code),
            ),
        )
        // The book has a cover page plus one page per section.
        val pages = KnowledgeCardBookBuilder.buildPages(card, en)
        assertEquals(3, pages.size)
        // The cover numbers the sections 1 and 2.
        assertEquals(listOf("1", "2"), pages[0].lines.map { it.marker })
        // The "- " bullet markers are stripped from the lines.
        assertEquals(listOf("first", "second"), pages[1].lines.map { it.text })
        assertNull(pages[1].code)
        assertEquals("fun main() { }", pages[2].code)
        // Only the code section's page carries code and a language tag.
        assertEquals("kotlin", pages[2].codeLanguage)
        // Without sections the summary gets its own page after the cover.
        assertEquals(2, KnowledgeCardBookBuilder.buildPages(card.copy(sections = emptyList()), en).size)

        // Each of the three cards uses its letter as id, title and summary.
        val (a, b, c) = listOf("A", "B", "C").map { LearningCard(id = it, title = it, summary = it) }
        val project = LearningProject(title = "P", goal = "", savedCards = listOf(a, b, c))
        fun order(p: LearningProject) = p.savedCards.map { it.id }
        // A is moved after C, giving B, C, A.
        assertEquals(listOf("B", "C", "A"), order(LearningCardOrganizer.reorderSavedCard(project, "A", "C", placeAfterTarget = true)))
        // Without placeAfterTarget the moved card goes before its target, so C before A gives C,
        // A, B.
        assertEquals(listOf("C", "A", "B"), order(LearningCardOrganizer.reorderSavedCard(project, "C", "A")))
        // An unknown target id leaves the project untouched and returns the same instance.
        assertSame(project, LearningCardOrganizer.reorderSavedCard(project, "A", "missing"))
    }

    @Test
    fun foldersNeverMoveUnderTheirOwnChildAndDeletingKeepsProjects() {
        val parent = WorkspaceFolder(id = "f1", name = "Parent")
        val child = WorkspaceFolder(id = "f2", name = "Child", parentId = "f1")
        val project = LearningProject(id = "p", title = "P", goal = "", folderId = "f2")
        // f2 sits under f1, the project lives in f2, and f2 is the selected folder.
        val state = AppPersistedState(selectedFolderId = "f2", workspaceFolders = listOf(parent, child), projects = listOf(project))

        // Moving a folder under its own child, or under itself, is refused and returns the same
        // state.
        assertSame(state, WorkspaceOrganizer.moveFolderToFolder(state, "f1", "f2"))
        assertSame(state, WorkspaceOrganizer.moveFolderToFolder(state, "f1", "f1"))
        // moveFolderToParent takes f2 to the top level.
        assertNull(WorkspaceOrganizer.moveFolderToParent(state, "f2").workspaceFolders.first { it.id == "f2" }.parentId)

        // Deleting f1 removes its child f2 as well; the project stays but loses its folder, and
        // the selection on f2 is cleared.
        val deleted = WorkspaceOrganizer.deleteFolder(state, "f1")
        assertEquals(emptyList<WorkspaceFolder>(), deleted.workspaceFolders)
        assertEquals(listOf("p"), deleted.projects.map { it.id })
        assertNull(deleted.projects.single().folderId)
        assertNull(deleted.selectedFolderId)
    }
}
