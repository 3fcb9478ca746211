/*
 * Drives the Settings tab of MainActivity under Robolectric, starting from the Chinese labels the
 * app shows before any language change; the @Before taps 设置, the Settings tab. Taps go through
 * click, which matches only clickable nodes. Waits go through waitFor, which runs the main looper
 * on every poll so view model callbacks can land. State is read back from MeduRootViewModel,
 * fetched anew on each access. The server rule is outermost, so it is up before the activity
 * starts, and one test reads a verification code from it directly. The backup tests fake the
 * document picker through Robolectric shadows of the activity and content resolver.
 */
package cn.fenririx.medu.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cn.fenririx.medu.android.data.TeachingStyle
import cn.fenririx.medu.android.ui.MeduRootViewModel
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** The Settings tab, used through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class SettingsTest {
    /**
     * This is kept as a field so the registration test can read stub.server.lastCode.
     */
    private val stub = StandInServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * A getter, not a stored value: each access asks ViewModelProvider on the current activity,
     * which returns the same instance while that activity lives.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[MeduRootViewModel::class.java]
    private val teachingStyle get() = viewModel.appState.value.settings.teachingStyle

    /**
     * Requiring a click action skips plain labels with the same text; onNode still fails if more
     * than one clickable node matches.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    /** Also runs the main looper, where the view model's callbacks land. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    @Before
    fun openSettings() {
        // @Before runs inside the rules, so the activity is already up when Settings is opened.
        click("设置")
    }

    @Test
    fun englishRenamesTheTabs() {
        click("语言")
        click("English")
        listOf("Learn", "Details", "Maps", "Settings").forEach { compose.onNode(hasText(it) and hasClickAction()).assertIsDisplayed() }
    }

    @Test
    fun pickTeachingStyle() {
        click("教学风格")
        click("Socratic")
        waitFor { teachingStyle == TeachingStyle.Socratic }
        // The style row's merged node carries both the row label and the chosen value.
        compose.onNode(hasText("教学风格") and hasText("Socratic")).assertIsDisplayed()
    }

    @Test
    fun registerWithTheEmailedCode() {
        click("账号")
        click("登录 / 注册")
        click("没有账号？去注册")
        compose.onNodeWithText("邮箱").performTextInput("ada@example.com")
        compose.onNodeWithText("密码").performTextInput("pw-1")
        compose.onNodeWithText("昵称").performTextInput("Ada")
        click("获取验证码")
        // onAllNodes returns an empty list instead of failing while the message is absent, which
        // makes it usable as a poll.
        waitFor { compose.onAllNodesWithText("验证码已发送到邮箱").fetchSemanticsNodes().isNotEmpty() }

        // A code typed before reading the real one must be answered with the wrong-code message.
        compose.onNodeWithText("验证码").performTextInput("000000")
        click("验证")
        waitFor { compose.onAllNodesWithText("Wrong verification code").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("验证码").performTextClearance()
        // The second try types the code that the server rule recorded for this email.
        compose.onNodeWithText("验证码").performTextInput(stub.server.lastCode("ada@example.com")!!)
        click("验证")
        val accountRow = hasText("账号") and hasText("Ada")
        waitFor { compose.onAllNodes(accountRow).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(accountRow).assertIsDisplayed()
    }

    @Test
    fun restoreLatestBackupUndoesAChange() {
        click("备份")
        click("立即同步备份")
        // A backup must exist before the change, or there would be nothing older to restore.
        waitFor { viewModel.backupState.value.latestFileName != null }
        viewModel.setTeachingStyle(TeachingStyle.Strict)
        waitFor { teachingStyle == TeachingStyle.Strict }
        click("恢复最近备份")
        // Mentor is the style held when the backup was taken, since no change came before it.
        waitFor { teachingStyle == TeachingStyle.Mentor }
    }

    @Test
    fun exportThenImportJsonAndRejectANonBackup() {
        val activity = shadowOf(compose.activity)
        val resolver = shadowOf(compose.activity.contentResolver)
        click("备份")

        click("导出备份")
        // peek leaves the started intent queued; the next line consumes it.
        waitFor { activity.peekNextStartedActivityForResult() != null }
        val export = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.action)
        val exported = ByteArrayOutputStream()
        val exportUri = Uri.parse("content://test/backup.json")
        // Writes to this URI through the content resolver land in the exported buffer.
        resolver.registerOutputStream(exportUri, exported)
        // Delivering RESULT_OK with the URI hands the app the destination for the backup.
        activity.receiveResult(export, Activity.RESULT_OK, Intent().setData(exportUri))
        val json = exported.toString(Charsets.UTF_8.name())
        // Either capitalisation of the style name is accepted in the JSON.
        assertTrue(json.contains("Mentor") || json.contains("mentor"))

        viewModel.setTeachingStyle(TeachingStyle.Strict)
        waitFor { teachingStyle == TeachingStyle.Strict }

        // Each call opens the picker again and serves the content from a fresh URI; the content
        // length in the path keeps the two imports apart.
        fun import(content: String) {
            click("恢复备份")
            waitFor { activity.peekNextStartedActivityForResult() != null }
            val open = activity.nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
            val uri = Uri.parse("content://test/import-${content.length}.json")
            resolver.registerInputStream(uri, ByteArrayInputStream(content.toByteArray()))
            activity.receiveResult(open, Activity.RESULT_OK, Intent().setData(uri))
        }

        // Not a backup: the restore job ends and the state is as it was.
        val jobs = { viewModel.viewModelScope.coroutineContext[Job]!!.children.count { it.isActive } }
        val idle = jobs()
        import("{\"hello\": 1}")
        waitFor { jobs() == idle }
        // A rejected file leaves Strict in place.
        assertEquals(TeachingStyle.Strict, teachingStyle)

        import(json)
        waitFor { teachingStyle == TeachingStyle.Mentor }
    }

    @Test
    fun readALegalDocumentAndOpenTheDeletionLink() {
        click("关于")
        click("服务使用协议")
        // The match is a substring one because the document runs on past its opening words.
        compose.onNodeWithText("欢迎使用 Medu", substring = true).assertIsDisplayed()
        click("关闭")
        assertTrue(compose.onAllNodesWithText("欢迎使用 Medu", substring = true).fetchSemanticsNodes().isEmpty())

        click("删除账号")
        // nextStartedActivity consumes the VIEW intent that the deletion row started.
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://app.example/account-deletion.html", view.dataString)
    }
}
