package cn.fenririx.medu.android

import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import cn.fenririx.medu.android.data.MeduRepository
import cn.fenririx.medu.android.ui.MeduRootViewModel
import cn.fenririx.medu.stub.StandInServer
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account job: the view model and repository as MeduApp builds them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private var server: StandInServer? = null
    private lateinit var repository: MeduRepository
    private lateinit var viewModel: MeduRootViewModel

    private fun startApp(baseUrl: String) {
        System.setProperty("medu.api.baseUrl", baseUrl)
        repository = MeduRepository(ApplicationProvider.getApplicationContext())
        viewModel = MeduRootViewModel(repository)
    }

    @After
    fun tearDown() {
        System.clearProperty("medu.api.baseUrl")
        server?.stop()
    }

    /** Polls, running the main looper so the view model's coroutines resume after the repository's IO work. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun guestAtStartRegisterLogOutLogInWithCodeAndWallet() {
        val stub = StandInServer.start().also { server = it }
        startApp(stub.baseUrl)
        val session = { repository.account.value.session }
        waitFor("guest session") { session() != null }
        assertTrue(session()!!.isGuest)
        assertEquals(StandInServer.GUEST_BALANCE, session()!!.wallet.balance)

        viewModel.openLogin(register = true)
        viewModel.updateAuth(email = "ada@example.com", password = "pw-1", nickname = "Ada")
        viewModel.submitAuth()
        waitFor("register challenge") { viewModel.authDialog.value.pendingChallenge != null }
        viewModel.updateAuth(code = stub.lastCode("ada@example.com")!!)
        viewModel.submitAuth()
        waitFor("registered session, sheet closed") { session()?.isGuest == false && !viewModel.authDialog.value.open }
        assertEquals("Ada", session()!!.user!!.nickname)

        viewModel.logoutToGuest()
        waitFor("guest after log-out") { session()?.isGuest == true }

        viewModel.openLogin()
        viewModel.updateAuth(email = " Ada@Example.com ", password = "pw-1")
        viewModel.submitAuth()
        waitFor("login challenge") { viewModel.authDialog.value.pendingChallenge != null }
        val challenge = viewModel.authDialog.value.pendingChallenge
        assertEquals("code_sent", viewModel.authDialog.value.notice)
        viewModel.updateAuth(code = "000000")
        viewModel.submitAuth()
        waitFor("wrong-code error") { viewModel.authDialog.value.error != null }
        assertEquals("Wrong verification code", viewModel.authDialog.value.error)
        assertEquals(challenge, viewModel.authDialog.value.pendingChallenge)
        assertTrue(session()!!.isGuest)

        viewModel.updateAuth(code = stub.lastCode("ada@example.com")!!)
        viewModel.submitAuth()
        waitFor("logged-in session, sheet closed") { session()?.isGuest == false && !viewModel.authDialog.value.open }
        assertEquals("ada@example.com", session()!!.user!!.email)

        // The refresh leaves the same wallet on success: wait for its view-model job to end.
        val activeJobs = { viewModel.viewModelScope.coroutineContext[Job]!!.children.count { it.isActive } }
        val idleJobs = activeJobs()
        viewModel.refreshWallet()
        waitFor("wallet refresh") { activeJobs() == idleJobs }
        assertNull(viewModel.toast.value)
        val wallet = session()!!.wallet
        assertEquals(0L, wallet.balance)
        assertEquals("wallet-${session()!!.user!!.id}", wallet.accountKey)

        stub.stop()
        viewModel.refreshWallet()
        waitFor("wallet failure toast") { viewModel.toast.value != null }
        assertEquals(wallet, session()!!.wallet)
    }

    @Test
    fun noServerMeansLocalModeWithoutSession() {
        startApp("http://127.0.0.1:9")
        waitFor("account restore") { !repository.account.value.isBootstrapping }
        assertNull(repository.account.value.session)
        waitFor("local-mode toast") { viewModel.toast.value != null }
        assertEquals("账号服务暂时不可用，已进入本地学习模式", viewModel.toast.value)
    }
}
