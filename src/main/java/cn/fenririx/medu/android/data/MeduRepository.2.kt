package cn.fenririx.medu.android.data

import android.content.Context
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class MeduRepository(
    private val context: Context,
    val gson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
        .create(),
    private val api: MeduApi = MeduApi(gson = gson),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private companion object {
        const val BACKUP_DIRECTORY_NAME = "medu-backups"
        const val RESTORE_BACKUP_PREFIX = "restore-backup-"
        const val SYNC_BACKUP_FILE_NAME = "Medu-sync-backup-latest.json"
    }

    /**
     * SupervisorJob keeps one failed launched job from cancelling the scope and every later job.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    private val _state = MutableStateFlow(AppPersistedState())
    private val _account = MutableStateFlow(AccountRuntimeState())
    private val _backup = MutableStateFlow(BackupRuntimeState())
    /**
     * With no replay, events sent while nobody collects are lost. The 8-slot buffer lets tryEmit
     * succeed without suspending until 8 events are waiting.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)

    val state: StateFlow<AppPersistedState> = _state.asStateFlow()
    val account: StateFlow<AccountRuntimeState> = _account.asStateFlow()
    val backup: StateFlow<BackupRuntimeState> = _backup.asStateFlow()
    val events: Flow<String> = _events

    /**
     * These run in order in one coroutine, so the saved state is loaded before the session request
     * starts.
     */
    init {
        scope.launch {
            restoreState()
            refreshLocalBackupStatus()
            restoreSession()
        }
    }

    private val quizDifficultyAliases = mapOf(
        "easy" to "Easy",
        "medium" to "Medium",
        "hard" to "Hard",
    )

    /**
     * Both underscored and run-together spellings map to the same kind; single choice is folded
     * into MultipleChoice.
     */
    private val quizQuestionKindAliases = mapOf(
        "single_choice" to "MultipleChoice",
        "singlechoice" to "MultipleChoice",
        "multiple_choice" to "MultipleChoice",
        "multiplechoice" to "MultipleChoice",
        "true_false" to "TrueFalse",
        "truefalse" to "TrueFalse",
        "short_answer" to "ShortAnswer",
        "shortanswer" to "ShortAnswer",
    )

    private val skillDimensionAliases = mapOf(
        "fundamentals" to "Fundamentals",
        "application" to "Application",
        "reasoning" to "Reasoning",
        "retention" to "Retention",
        "transfer" to "Transfer",
    )

    private object Keys {
        val appStateJson = stringPreferencesKey("app_state_json")
        val accountToken = stringPreferencesKey("account_token")
    }

    suspend fun restoreState() {
        withContext(ioDispatcher) {
            // A failed read (IOException) is treated as empty preferences. Any other exception
            // still propagates.
            val rawJson = context.meduPreferences.data
                .catch { exception -> if (exception is IOException) emit(emptyPreferences()) else throw exception }
                .map { preferences -> preferences[Keys.appStateJson] }
                .first()
            // Missing, blank or undecodable JSON falls back to a default AppPersistedState instead
            // of failing.
            val restored = rawJson
                ?.takeIf { it.isNotBlank() }
                ?.let { runCatching { decodePersistedState(it) }.getOrNull() }
                ?: AppPersistedState()
            _state.value = normalizeState(restored)
        }
    }

    suspend fun restoreSession(): Any = withContext(ioDispatcher) {
        _account.value = _account.value.copy(isLoading = true, error = null)
        val token = context.meduPreferences.data
            .catch { exception -> if (exception is IOException) emit(emptyPreferences()) else throw exception }
            .first()[Keys.accountToken]
        try {
            // A stored token that the server rejects is dropped and a guest session is started instead.
            val session = if (token.isNullOrBlank()) api.startGuest(stableAndroidDeviceId(context)) else runCatching {
                api.getSession(token)
            }.getOrElse {
                // The rejected token is cleared before startGuest, so it is not kept if starting
                // the guest session also fails.
                saveToken(null)
                api.startGuest(stableAndroidDeviceId(context))
            }
            saveToken(session.token)
            _account.value = AccountRuntimeState(isLoading = false, session = session)
            Unit
        } catch (exception: Exception) {
            // Any failure, including startGuest, leaves no session and sends one user-facing
            // notice.
            _account.value = AccountRuntimeState(isLoading = false, error = exception.message)
            _events.tryEmit("账号服务暂时不可用，已进入本地学习模式")
        }
    }

    suspend fun startLogin(email: String, password: String): AuthChallenge = withContext(ioDispatcher) {
        api.startLogin(email, password)
    }

    suspend fun startRegister(email: String, password: String, nickname: String): AuthChallenge = withContext(ioDispatcher) {
        api.startRegister(email, password, nickname)
    }

}
