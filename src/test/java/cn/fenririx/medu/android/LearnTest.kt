package cn.fenririx.medu.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.ChatRole
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.data.ProjectSetupPhase
import cn.fenririx.medu.android.data.ProjectTeacherTone
import cn.fenririx.medu.android.data.meduPreferences
import cn.fenririx.medu.android.ui.MeduRootViewModel
import cn.fenririx.medu.stub.StandInServer
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The rule type that createAndroidComposeRule returns for MainActivity, named so the helper
 * extensions below can take it as their receiver.
 */
internal typealias LearnQuizRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Points the app at a fresh stand-in server, or at a port where nothing listens for tests named "noServer…". */
internal class LearnQuizServerRule : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            // Chosen by the test method's name: a name starting with noServer starts no server, so
            // every API call goes to the dead address below; each other test gets its own server.
            val server = if (description.methodName.startsWith("noServer")) null else StandInServer.start()
            System.setProperty("medu.api.baseUrl", server?.baseUrl ?: "http://127.0.0.1:9")
            // Runs before the activity exists, because this rule sits outside the compose rule in
            // the chain; without it, projects or settings from an earlier test in the same process
            // would carry over.
            runBlocking { ApplicationProvider.getApplicationContext<Context>().meduPreferences.edit { it.clear() } }
            try {
                base.evaluate()
            } finally {
                // In finally, so a failing test still leaves no address property and no running
                // server for the next test.
                System.clearProperty("medu.api.baseUrl")
                server?.stop()
            }
        }
    }
}

/** Waits for the app's background work: the main looper is idled between checks, as it is not by waitUntil here. */
internal fun LearnQuizRule.waitForApp(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    // The deadline is checked only after a failed check, so with the 10 000 ms default the test
    // fails on the first failed check past 10 s.
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMillis ms")
        Thread.sleep(20)
        // waitForIdle lets Compose and the Robolectric main looper run pending work, so state
        // changes that need the main thread can land between checks.
        waitForIdle()
    }
}

/** The view model the app made, in English, with a fresh selected project; waits for the account start-up. */
internal fun LearnQuizRule.startLearnProject(title: String): MeduRootViewModel {
    // ViewModelProvider on the activity returns the instance its screens already use, so changes
    // made here show in the UI.
    val viewModel = ViewModelProvider(activity)[MeduRootViewModel::class.java]
    val scope = MainScope()
    // Keeps a subscriber on accountState while the wait below reads its value; the scope is
    // cancelled as soon as start-up ends.
    scope.launch { viewModel.accountState.collect {} }
    waitForApp { !viewModel.accountState.value.isBootstrapping }
    scope.cancel()
    // Lets a start-up snackbar (e.g. "account service unavailable") time out so it covers no input.
    mainClock.advanceTimeBy(10_000)
    // The tests match English text and content descriptions, so the language is set before the
    // project is made.
    viewModel.setLanguage(AppLanguage.English)
    viewModel.createProject(title, "I know the basics", ProjectTeacherTone.Standard)
    // The title match shows that createProject both added the project and selected it.
    waitForApp { viewModel.appState.value.projects.firstOrNull { it.id == viewModel.appState.value.selectedProjectId }?.title == title }
    return viewModel
}

/**
 * first throws NoSuchElementException when no project is selected or the selected id is not in the
 * list.
 */
internal fun MeduRootViewModel.selectedProject(): LearningProject =
    appState.value.projects.first { it.id == appState.value.selectedProjectId }

@RunWith(RobolectricTestRunner::class)
class LearnTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Server rule outermost: the base URL and cleared preferences exist before MainActivity
     * launches and are removed only after it closes.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(LearnQuizServerRule()).around(rule)

    private fun send(viewModel: MeduRootViewModel, text: String) {
        // Counted before sending; the wait needs two new messages, the user's and the reply, so
        // with 3 messages it waits for 5 or more.
        val count = viewModel.selectedProject().messages.size
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForApp { viewModel.selectedProject().messages.size >= count + 2 }
    }

    /** Answers the teacher's set-up questions until the project leaves them, by the app's own rule. */
    private fun passSetup(viewModel: MeduRootViewModel) {
        // Checked before each send, so a project already past set-up sends nothing; one still in
        // Clarification or Diagnostic after four answers fails below.
        repeat(4) {
            if (viewModel.selectedProject().setupPhase !in setOf(ProjectSetupPhase.Clarification, ProjectSetupPhase.Diagnostic)) return
            send(viewModel, "Plants turn light into sugar because chlorophyll absorbs light")
        }
        throw AssertionError("still in ${viewModel.selectedProject().setupPhase}")
    }

    @Test
    fun textMessageGetsReplyThatFollowsIt() {
        val viewModel = rule.startLearnProject("Photosynthesis")
        passSetup(viewModel)
        send(viewModel, "Why do leaves need chlorophyll?")
        val messages = viewModel.selectedProject().messages
        // The second-to-last message must be the user's, so the reply came after the question
        // rather than before it.
        assertEquals(ChatRole.User, messages[messages.size - 2].role)
        assertTrue(messages.last().content, messages.last().content.startsWith("You asked about \"Why do leaves need chlorophyll?\""))
        rule.onNodeWithText("You asked about", substring = true).assertIsDisplayed()
    }

    @Test
    fun imageMessageGetsAssessment() {
        val viewModel = rule.startLearnProject("Geometry")
        passSetup(viewModel)
        val count = viewModel.selectedProject().messages.size
        rule.onNode(hasSetTextAction()).performTextInput("My proof of the angle sum")
        rule.onNodeWithContentDescription("Send image").performClick()
        // Written after the picker opened; 4096 bytes matches the "about 4 KB" the reply is
        // expected to report.
        val image = File(rule.activity.cacheDir, "proof.jpg").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val activity = shadowOf(rule.activity)
        // Robolectric records the picker intent instead of showing it; answering with RESULT_OK
        // and the file Uri stands in for the user picking the image.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        rule.waitForApp { viewModel.selectedProject().messages.size >= count + 2 }
        val (question, reply) = viewModel.selectedProject().messages.takeLast(2)
        // The user message must carry the image as a non-blank Base64 string; !! fails the test
        // when it is null.
        assertTrue(question.imageBase64!!.isNotBlank())
        assertTrue(reply.content, reply.content.startsWith("I looked at your image (about 4 KB). Your note says \"My proof of the angle sum\""))
        rule.onNodeWithText("I looked at your image", substring = true).assertIsDisplayed()
    }

    @Test
    fun makeCardAddsSavedCard() {
        val viewModel = rule.startLearnProject("Cell biology")
        // Clicks the first Make Card shown, with no set-up answered; exactly one card must result.
        rule.onAllNodesWithText("Make Card").onFirst().performClick()
        rule.waitForApp { viewModel.selectedProject().savedCards.isNotEmpty() }
        assertEquals(1, viewModel.selectedProject().savedCards.size)
    }

    @Test
    fun noServerShowsUnavailableMessage() {
        val viewModel = rule.startLearnProject("Optics")
        passSetup(viewModel)
        send(viewModel, "Why is the sky blue?")
        assertTrue(viewModel.selectedProject().messages.last().content.startsWith("Remote AI is not connected right now."))
        rule.onNodeWithText("Remote AI is not connected right now.", substring = true).assertIsDisplayed()
    }
}
