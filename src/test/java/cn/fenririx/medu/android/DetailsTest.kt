package cn.fenririx.medu.android

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.KnowledgeCardBookBuilder
import cn.fenririx.medu.android.data.LearningCardFormat
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.data.ProjectTeacherTone
import cn.fenririx.medu.android.data.meduPreferences
import cn.fenririx.medu.android.ui.MeduRootViewModel
import cn.fenririx.medu.stub.StandInServer
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Details tab through MainActivity: project overview, evaluation, saved cards and the card reader. */
@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var server: StandInServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var viewModel: MeduRootViewModel

    @After
    fun tearDown() {
        scenario?.close()
        System.clearProperty("medu.api.baseUrl")
        server?.stop()
    }

    private fun launch(baseUrl: String) {
        System.setProperty("medu.api.baseUrl", baseUrl)
        runBlocking { ApplicationProvider.getApplicationContext<Context>().meduPreferences.edit { it.clear() } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        scenario!!.onActivity { viewModel = ViewModelProvider(it)[MeduRootViewModel::class.java] }
        // The repository restores the saved state, then the session: wait for both before writing.
        viewModel.viewModelScope.launch { viewModel.accountState.collect {} }
        waitFor(10_000) { !viewModel.accountState.value.isBootstrapping }
        viewModel.setLanguage(AppLanguage.English)
    }

    /** Lets the main looper run between checks, so the repository's IO work reaches the view model. */
    private fun waitFor(timeoutMillis: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
            Thread.sleep(50)
        }
    }

    private fun project(): LearningProject? = viewModel.appState.value.projects.firstOrNull()

    /** A project with one card per topic, made through the view model (newest card first). */
    private fun projectWithCards(vararg topics: Pair<String, String>) {
        viewModel.createProject("Spanish verbs", "I know a few words", ProjectTeacherTone.Standard)
        waitFor(10_000) { project() != null }
        topics.forEachIndexed { index, (topic, source) ->
            viewModel.generateCard(project()!!.id, topic, source)
            waitFor(15_000) { project()!!.savedCards.size == index + 1 }
        }
        compose.onNodeWithText("Details").performClick()
    }

    private fun scrollTo(text: String): SemanticsNodeInteraction {
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    private fun refreshEvaluation(): String {
        scrollTo("Refresh Evaluation").performClick()
        waitFor(15_000) { project()!!.aiEvaluationText != null }
        val text = project()!!.aiEvaluationText!!
        compose.onNodeWithText(text).assertExists()
        return text
    }

    @Test
    fun cardReaderPagesEditsAndMakesAVariantAndTheServerEvaluates() {
        server = StandInServer.start()
        launch(server!!.baseUrl)
        projectWithCards("Ser and estar" to "Ser is for lasting traits.\nEstar is for states.\nBoth mean to be.")
        val card = project()!!.savedCards.single()

        scrollTo("Knowledge Cards").performClick()
        scrollTo(card.title).performClick()
        val pages = KnowledgeCardBookBuilder.buildPages(card, AppLanguage.English).size
        compose.onNodeWithText("1/$pages").assertExists()
        compose.onNodeWithContentDescription("Next page").performClick()
        compose.onNodeWithText("2/$pages").assertExists()

        compose.onNodeWithContentDescription("Edit raw card").performClick()
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextReplacement("Ser vs estar")
        compose.onNodeWithText("Save").performClick()
        waitFor(5_000) { project()!!.savedCards.single().title == "Ser vs estar" }
        compose.onAllNodesWithText("Ser vs estar").onFirst().assertExists()
        compose.onNodeWithText("1/", substring = true).assertExists()

        val target = if (card.format == LearningCardFormat.Timeline) LearningCardFormat.Procedure else LearningCardFormat.Timeline
        compose.onNodeWithContentDescription("Derive").performClick()
        compose.onNodeWithText(target.localized(AppLanguage.English)).performClick()
        waitFor(15_000) { project()!!.savedCards.single().format == target }
        assertEquals(card.id, project()!!.savedCards.single().id)
        waitFor(5_000) { compose.onAllNodesWithText("Generating", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText(target.localized(AppLanguage.English)).onFirst().assertExists()

        compose.onNodeWithContentDescription("Close knowledge card").performClick()
        assertTrue(refreshEvaluation().contains("is currently at"))
    }

    @Test
    fun savedCardsReorderAndDeleteAndTheLocalEvaluation() {
        launch("http://127.0.0.1:9")
        // The "local mode" notice shows in a snackbar over the tab: let it come and go first.
        val notice = hasText("本地学习模式", substring = true)
        runCatching { waitFor(5_000) { compose.onAllNodes(notice).fetchSemanticsNodes().isNotEmpty() } }
        compose.mainClock.advanceTimeBy(10_000)
        waitFor(5_000) { compose.onAllNodes(notice).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Details").performClick()
        compose.onNodeWithText("No project selected", substring = true).assertExists()

        projectWithCards("Ser" to "Ser is for lasting traits.", "Estar" to "Estar is for states and places.")
        val (first, second) = project()!!.savedCards
        assertTrue(refreshEvaluation().startsWith("Current overall is about"))

        scrollTo("Knowledge Cards").performClick()
        scrollTo(first.title)
        compose.onNodeWithContentDescription("Card actions: ${first.title}").performClick()
        compose.onNodeWithText("Move Down").performClick()
        waitFor(5_000) { project()!!.savedCards.map { it.id } == listOf(second.id, first.id) }
        scrollTo(first.title)
        compose.onNodeWithContentDescription("Card actions: ${first.title}").performClick()
        compose.onNodeWithText("Move Up").performClick()
        waitFor(5_000) { project()!!.savedCards.map { it.id } == listOf(first.id, second.id) }

        scrollTo(second.title)
        compose.onNodeWithContentDescription("Card actions: ${second.title}").performClick()
        compose.onNodeWithText("Delete").performClick()
        waitFor(5_000) { project()!!.savedCards.map { it.id } == listOf(first.id) }
    }
}
