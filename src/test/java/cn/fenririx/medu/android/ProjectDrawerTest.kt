/*
 * Drives the project drawer and project editor through MainActivity on a 411×1000 dp screen,
 * matching Chinese labels, as no language is set. An ExternalResource outside the compose rule
 * sets the API address to a port where nothing listens and empties the preferences DataStore
 * before the activity launches. It clears the address property afterwards. Each test starts at the
 * create-project entry of the empty screen and acts through click, which adds hasClickAction to
 * every matcher. It then checks the view model's appState through state, covering creation with
 * textbooks, editing, folders, moving, reordering and the blank-title check.
 */
package cn.fenririx.medu.android

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import cn.fenririx.medu.android.data.meduPreferences
import cn.fenririx.medu.android.data.AppPersistedState
import cn.fenririx.medu.android.ui.MeduRootViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.Deflater
import kotlinx.coroutines.runBlocking

/** The project drawer and the project editor, driven through MainActivity with no server reachable. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class ProjectDrawerTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            System.setProperty("medu.api.baseUrl", "http://127.0.0.1:9")
            // The DataStore is one instance per process: drop what an earlier test left in it.
            runBlocking { ApplicationProvider.getApplicationContext<Context>().meduPreferences.edit { it.clear() } }
        }
        override fun after() { System.clearProperty("medu.api.baseUrl") }
    }).around(rule)

    /**
     * Read fresh at each use, so every assertion sees the latest state of the activity's view
     * model.
     */
    private val state: AppPersistedState
        get() = ViewModelProvider(rule.activity)[MeduRootViewModel::class.java].appState.value

    /**
     * hasClickAction skips plain text with the same words, so onNode finds only the clickable node
     * and fails if several remain.
     */
    private fun click(matcher: SemanticsMatcher) = rule.onNode(matcher and hasClickAction()).performClick()

    /** The top bar's drawer button: the clickable at the top-left corner (its icon has no description). */
    private fun openDrawer() {
        // The first clickable whose bounds start left of 80 px and above 120 px, i.e. in the
        // top-left corner; the heading check below fails if the drawer did not open.
        val button = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .first { it.boundsInRoot.left < 80f && it.boundsInRoot.top < 120f }
        // Matched by semantics id, as the button has no text or description to match on.
        rule.onNode(SemanticsMatcher("drawer button") { it.id == button.id }).performClick()
        rule.onNodeWithText("学习项目").assertExists()
    }

    /**
     * The menu button is found as a child of the clickable row that carries the project title.
     */
    private fun projectMenu(title: String) = click(hasParent(hasText(title) and hasClickAction()))

    /** Types a title into the open editor and presses Create. */
    private fun createFromEditor(title: String) {
        rule.onNodeWithText("例如：日语 N2 备考").performTextInput(title)
        click(hasText("创建"))
    }

    @Test
    fun createWithTextbookIsSelectedThenEdit() {
        click(hasText("创建项目"))
        rule.onNodeWithText("例如：日语 N2 备考").performTextInput("Physics")
        val dir = rule.activity.cacheDir
        val book = File(dir, "mechanics.txt").apply { writeText("Newton's laws\nF = m a") }
        // The page content stream, Flate-compressed into a 256-byte buffer and trimmed by copyOf
        // to the length deflate returns. It uses escaped parentheses and a TJ array whose pieces
        // "re" and "fraction" have a spacing number between them; the test expects these read back
        // as "Light (optics) refraction".
        val pdfStream = "BT /F1 12 Tf (Light \\(optics\\) ) Tj [(re) -20 (fraction)] TJ ET".toByteArray()
            .let { text -> ByteArray(256).let { out -> Deflater().run { setInput(text); finish(); out.copyOf(deflate(out)) } } }
        // A one-page PDF whose page contents are object 4, with /Length set to the compressed size
        // so the reader knows where the stream ends.
        val pdf = File(dir, "notes.pdf").apply {
            writeBytes(("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n" +
                "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 " +
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> >> endobj\n4 0 obj << /Filter /FlateDecode " +
                "/Length ${pdfStream.size} >>\nstream\n").toByteArray() + pdfStream + "\nendstream\nendobj\ntrailer << /Root 1 0 R >>\n%%EOF".toByteArray())
        }
        // Whitespace only: it is listed in the editor but gives no excerpt, as the two-excerpt
        // assertion shows.
        val blank = File(dir, "blank.txt").apply { writeText("  \n") }
        click(hasText("上传教材"))
        val shadow = shadowOf(rule.activity as ComponentActivity)
        val picked = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picked.intent.action)
        // The first file comes as the result's data, the PDF and blank.txt as ClipData items, so
        // the app must read files from both places.
        val result = Intent().setData(Uri.fromFile(book)).apply {
            clipData = ClipData.newRawUri("", Uri.fromFile(pdf)).apply { addItem(ClipData.Item(Uri.fromFile(blank))) }
        }
        shadow.receiveResult(picked.intent, Activity.RESULT_OK, result)
        // Waits until the PDF is listed before checking the others and creating.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("notes.pdf")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("blank.txt", substring = true).assertExists()
        click(hasText("创建"))

        rule.waitForIdle()
        val project = state.projects.single()
        assertEquals(project.id, state.selectedProjectId)
        // Excerpts follow the picked order; the text file's line break became a space, and
        // blank.txt gave none.
        assertEquals(listOf("Newton's laws F = m a", "Light (optics) refraction"), project.textbooks.map { it.excerpt })
        assertTrue(rule.onAllNodes(hasText("Physics")).fetchSemanticsNodes().isNotEmpty())

        openDrawer()
        projectMenu("Physics")
        click(hasText("编辑"))
        // Clears the field holding the current title, then types the new one into the field found
        // by its placeholder.
        rule.onNode(hasSetTextAction() and hasText("Physics")).performTextClearance()
        rule.onNodeWithText("例如：日语 N2 备考").performTextInput("Optics")
        click(hasText("保存"))
        rule.waitForIdle()
        assertEquals("Optics", state.projects.single().title)
        // Renaming keeps both stored textbooks.
        assertEquals(2, state.projects.single().textbooks.size)
    }

    @Test
    fun folderCreateMoveToParentAndDeletesAfterConfirm() {
        click(hasText("创建项目"))
        createFromEditor("Physics")
        openDrawer()

        click(hasText("新建文件夹"))
        // The folder-name field is found through an ancestor that also holds the folder-name
        // label.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(hasAnyDescendant(hasText("文件夹名称")))).performTextInput("Science")
        click(hasText("创建"))
        val folder = state.workspaceFolders.single()
        // Creating a folder also selects it.
        assertEquals(folder.id, state.selectedFolderId)
        click(hasText("重命名"))
        rule.onNode(hasSetTextAction() and hasText("Science")).performTextClearance()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(hasAnyDescendant(hasText("文件夹名称")))).performTextInput("Sciences")
        click(hasText("保存"))
        assertEquals("Sciences", state.workspaceFolders.single().name)
        click(hasText("返回上级文件夹"))
        // Going up from a top-level folder leaves no folder selected.
        assertNull(state.selectedFolderId)

        projectMenu("Physics")
        click(hasText("移动"))
        // The Sciences entry inside the move dialog, found through the ancestor holding the dialog
        // title that names Physics.
        click(hasText("Sciences") and hasAnyAncestor(hasAnyDescendant(hasText("移动「Physics」到"))))
        assertEquals(folder.id, state.projects.single().folderId)
        // Once moved, Physics is no longer a clickable row at the top level.
        rule.onAllNodes(hasText("Physics") and hasClickAction()).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }

        click(hasText("Sciences"))
        assertEquals(folder.id, state.selectedFolderId)
        // Inside Sciences the project row is clickable again.
        rule.onNode(hasText("Physics") and hasClickAction()).assertExists()
        projectMenu("Physics")
        click(hasText("移到上一级文件夹"))
        assertNull(state.projects.single().folderId)

        // The first click asks for confirmation, the next confirms; the folder list must then be
        // empty.
        click(hasText("删除文件夹"))
        click(hasText("删除"))
        assertTrue(state.workspaceFolders.isEmpty())

        // A long click on the row, then cancelling what it opens, must leave the one project.
        rule.onNode(hasText("Physics") and hasClickAction()).performSemanticsAction(SemanticsActions.OnLongClick)
        click(hasText("取消"))
        assertEquals(1, state.projects.size)
        projectMenu("Physics")
        // Delete from the row menu, then Delete again to confirm.
        click(hasText("删除"))
        click(hasText("删除"))
        assertTrue(state.projects.isEmpty())
    }

    @Test
    fun moveUpAndMoveDownReorder() {
        click(hasText("创建项目"))
        createFromEditor("Physics")
        openDrawer()
        click(hasContentDescription("新增项目"))
        createFromEditor("Chemistry")
        // A new project goes at the front of the list, ahead of the older Physics.
        assertEquals(listOf("Chemistry", "Physics"), state.projects.map { it.title })

        projectMenu("Chemistry")
        click(hasText("下移"))
        // Moving down swaps it with the next project, and moving up swaps it back.
        assertEquals(listOf("Physics", "Chemistry"), state.projects.map { it.title })
        projectMenu("Chemistry")
        click(hasText("上移"))
        assertEquals(listOf("Chemistry", "Physics"), state.projects.map { it.title })
    }

    @Test
    fun blankTitleCreatesNothing() {
        click(hasText("创建项目"))
        // A title of only spaces counts as blank: the editor shows its error and stores no
        // project.
        rule.onNodeWithText("例如：日语 N2 备考").performTextInput("   ")
        click(hasText("创建"))
        rule.onNodeWithText("请填写项目名称。").assertExists()
        assertTrue(state.projects.isEmpty())
    }
}
