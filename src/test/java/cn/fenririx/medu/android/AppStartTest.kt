package cn.fenririx.medu.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import cn.fenririx.medu.android.data.meduPreferences
import cn.fenririx.medu.android.ui.MeduRootViewModel
import cn.fenririx.medu.stub.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Before the activity starts: starts the stand-in server, points the app at it, and empties the saved
 * state (the DataStore instance outlives a test in Robolectric's sandbox).
 */
class StandInServerRule : ExternalResource() {
    lateinit var server: StandInServer

    override fun before() {
        server = StandInServer.start()
        System.setProperty("medu.api.baseUrl", server.baseUrl)
        runBlocking { ApplicationProvider.getApplicationContext<Context>().meduPreferences.edit { it.clear() } }
    }

    override fun after() {
        System.clearProperty("medu.api.baseUrl")
        server.stop()
    }
}

/** The start: MainActivity opens the app; the four tabs switch. Also the README's start command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class AppStartTest {
    private val stub = StandInServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    private fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction())

    @Test
    fun opensAndSwitchesTabs() {
        compose.onNodeWithText("Medu").assertIsDisplayed()
        tab("学习").assertIsSelected()

        tab("详情").performClick()
        compose.onNodeWithText("项目详情").assertIsDisplayed()
        tab("图谱").performClick()
        compose.onNodeWithText("认知图谱").assertIsDisplayed()
        tab("设置").performClick()
        tab("设置").assertIsSelected()
        compose.onNodeWithText("当前工作区").assertIsDisplayed()
        tab("学习").performClick()
        compose.onNodeWithText("Medu").assertIsDisplayed()

        // The app opened with a guest session from the stand-in.
        val viewModel = ViewModelProvider(compose.activity)[MeduRootViewModel::class.java]
        compose.waitUntil(10_000) { viewModel.accountState.value.session?.isGuest == true }

        // captureToImage() waits for a frame callback Robolectric never sends: draw the root view instead.
        val root = compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/medu-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(File("target/medu-start.png").length() > 0)
    }
}
