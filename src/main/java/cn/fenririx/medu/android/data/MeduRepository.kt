/*
 * Holds the whole persisted learning workspace and the account session as state flows, and sends
 * every edit through mutateState, which normalizes the result, publishes it at once and writes it
 * to a preferences DataStore as one JSON string in the background. On start, its own IO scope
 * restores the stored state, counts local backup files and then restores or creates a session, in
 * that order. Features that use the remote AI read the project and language at call time, launch a
 * coroutine, build a prompt, decode the JSON reply leniently and fall back to a local result or a
 * notice when nothing usable comes back. Backups are JSON files under the app's files directory,
 * and each restore first writes a snapshot of the current state. Stored JSON is patched for
 * missing arrays and older enum spellings before Gson reads it.
 */
package cn.fenririx.medu.android.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.text.Normalizer
import java.util.Locale
import java.util.UUID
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

/**
 * The delegate yields one shared DataStore named medu_preferences per process; it holds both the
 * app state JSON and the account token under the keys in Keys.
 */
internal val Context.meduPreferences: DataStore<Preferences> by preferencesDataStore(name = "medu_preferences")

// Remote AI is always best-effort. Failures must not block local learning flows.
class MeduRepository(
    context: Context,
    val gson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
        .create(),
    private val api: MeduApi = MeduApi(gson = gson),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    initialState: AppPersistedState? = null,
) {
    // The backup directory sits under filesDir. The rolling sync file is overwritten on each save.
    // Files with the restore prefix are the snapshots written before a restore replaces the state.
    private companion object {
        const val BACKUP_DIRECTORY_NAME = "medu-backups"
        const val RESTORE_BACKUP_PREFIX = "restore-backup-"
        const val SYNC_BACKUP_FILE_NAME = "Medu-sync-backup-latest.json"
        private const val PROTECTED_PROJECT_NOTICE =
            "This project is protected by the website account and cannot be edited in the Android client."
        private const val PROTECTED_PROJECT_CONTENT_NOTICE =
            "This project is protected by the website account and its content cannot be edited in the Android client."
    }

    // Kept as the application context, so the repository holds no reference to a shorter-lived
    // context such as an Activity.
    private val context = context.applicationContext

    // SupervisorJob lets one failed launch fail alone without cancelling the other jobs on this
    // scope. Every background job here runs on the IO dispatcher.
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    // Starts from initialState, or an empty state, already normalized, so collectors see a valid
    // value before restoreState finishes. restoreState later replaces it with the stored state, or
    // with a fresh default when nothing usable is stored, even when an initialState was given.
    internal val _state = MutableStateFlow(normalizeState(initialState ?: AppPersistedState()))
    private val _account = MutableStateFlow(AccountRuntimeState())
    private val _backup = MutableStateFlow(BackupRuntimeState())
    // With no replay, events sent while no collector is active are lost. tryEmit also drops an
    // event, returning false, when collectors lag by more than eight.
    internal val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)

    // Read-only views for the UI. Writes go through mutateState, applyRestoredState, restoreState
    // and the account methods.
    val state: StateFlow<AppPersistedState> = _state.asStateFlow()
    val account: StateFlow<AccountRuntimeState> = _account.asStateFlow()
    val backup: StateFlow<BackupRuntimeState> = _backup.asStateFlow()
    // One-shot user-facing events. Keep events non-persistent.
    val events: Flow<String> = _events

    // The order matters. The workspace is restored first, then the backup counters are filled, and
    // only then is the network session set up. A slow or failing account call therefore never
    // delays local data.
    init {
        scope.launch {
            restoreState()
            refreshLocalBackupStatus()
            restoreSession()
        }
    }

    // Alias maps used by normalizeEnum while patching a stored pending quiz. Keys are lowercase,
    // in snake case or with no separators, and values are the enum spellings the stored data
    // expects.
    private val quizDifficultyAliases = mapOf(
        "easy" to "Easy",
        "medium" to "Medium",
        "hard" to "Hard",
    )

    // Both the single and the multiple choice spellings map to MultipleChoice, so older
    // single-choice questions load as that kind.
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

    // Lowercase dimension names mapped to the capitalized names used for stored quiz questions.
    private val skillDimensionAliases = mapOf(
        "fundamentals" to "Fundamentals",
        "application" to "Application",
        "reasoning" to "Reasoning",
        "retention" to "Retention",
        "transfer" to "Transfer",
    )

    // Preference keys. The whole workspace is one JSON string, and the account token is stored
    // apart from it.
    internal object Keys {
        val appStateJson = stringPreferencesKey("app_state_json")
        val accountToken = stringPreferencesKey("account_token")
    }

    // Reads the stored JSON once. A blank value or one that fails to decode gives a default state
    // rather than an error, and the result is normalized before it is published.
    suspend fun restoreState() {
        withContext(ioDispatcher) {
            // An IOException while reading the store counts as empty preferences. Any other
            // exception still propagates to the caller.
            val rawJson = context.meduPreferences.data
                .catch { exception -> if (exception is IOException) emit(emptyPreferences()) else throw exception }
                .map { preferences -> preferences[Keys.appStateJson] }
                .first()
            // Example: a stored value of "" or malformed JSON both end as AppPersistedState(), so
            // a corrupt store resets the workspace in memory. The stored string itself is only
            // overwritten by the next persistState.
            val restored = rawJson
                ?.takeIf { it.isNotBlank() }
                ?.let { runCatching { decodePersistedState(it) }.getOrNull() }
                ?: AppPersistedState()
            _state.value = normalizeState(restored)
        }
    }

    // Sets isBootstrapping while it works. It ends with a session, with a guest session, or with
    // an error and a notice to the user. Exceptions from the API are caught here and never reach
    // the caller.
    suspend fun restoreSession(): Any = withContext(ioDispatcher) {
        // Clears any earlier error, so the UI shows only the outcome of this attempt.
        _account.value = _account.value.copy(isBootstrapping = true, error = null)
        val token = context.meduPreferences.data
            .catch { exception -> if (exception is IOException) emit(emptyPreferences()) else throw exception }
            .first()[Keys.accountToken]
        try {
            // A stored token that the server rejects is dropped and a guest session is started instead.
            val session = if (token.isNullOrBlank()) api.startGuest(stableAndroidDeviceId(context)) else runCatching {
                api.getSession(token)
            }.getOrElse {
                saveToken(null)
                api.startGuest(stableAndroidDeviceId(context))
            }
            // Runs on every successful path, so a new guest token replaces a token that was
            // missing, cleared or rejected.
            saveToken(session.token)
            _account.value = AccountRuntimeState(isBootstrapping = false, session = session)
            Unit
        } catch (exception: Exception) {
            // Reached when even starting a guest fails. No session is set, and the app keeps
            // working on local data alone.
            _account.value = AccountRuntimeState(isBootstrapping = false, error = exception.message)
            _events.tryEmit("账号服务暂时不可用，已进入本地学习模式")
        }
    }

    // Only asks the server for a challenge. No token or session changes until verifyLogin succeeds
    // with the code.
    suspend fun startLogin(email: String, password: String): AuthChallenge = withContext(ioDispatcher) {
        api.startLogin(email, password)
    }

    suspend fun startRegister(email: String, password: String, nickname: String?): AuthChallenge = withContext(ioDispatcher) {
        api.startRegister(email, password, nickname)
    }

    // The token is saved before the new session is published. If the API call throws, the
    // exception reaches the caller, and the stored token and the current session stay as they
    // were.
    suspend fun verifyLogin(challengeId: String, code: String) = withContext(ioDispatcher) {
        val snapshot = api.verifyLogin(challengeId = challengeId, code = code)
        saveToken(snapshot.token)
        _account.value = AccountRuntimeState(false, snapshot)
    }

    suspend fun verifyRegister(challengeId: String, code: String) = withContext(ioDispatcher) {
        val snapshot = api.verifyRegister(challengeId = challengeId, code = code)
        saveToken(snapshot.token)
        _account.value = AccountRuntimeState(false, snapshot)
    }

    // Swaps the account session for a new guest session bound to the same device id. If startGuest
    // throws, nothing is changed.
    suspend fun logoutToGuest() = withContext(ioDispatcher) {
        val snapshot = api.startGuest(stableAndroidDeviceId(context))
        saveToken(snapshot.token)
        _account.value = AccountRuntimeState(false, snapshot)
    }

    // With no session this does nothing. Otherwise only the wallet inside the current session is
    // replaced. Errors from getWallet propagate to the caller.
    suspend fun refreshWallet() = withContext(ioDispatcher) {
        val snapshot = _account.value.session ?: return@withContext
        val wallet = api.getWallet(snapshot.token)
        _account.value = _account.value.copy(
            session = snapshot.copy(wallet = wallet)
        )
    }

    // The seed is built in the current app language. When makeProjectSeed returns null, for
    // example for input it rejects, nothing changes.
    fun createProject(
        title: String,
        selfAssessment: String,
        teacherTone: ProjectTeacherTone = ProjectTeacherTone.Standard,
        textbooks: List<ProjectTextbook> = emptyList(),
    ) {
        val language = _state.value.settings.appLanguage
        val seed = ProjectInference.makeProjectSeed(
            title = title,
            selfAssessment = selfAssessment,
            teacherTone = teacherTone,
            language = language,
            textbooks = textbooks,
        ) ?: return
        // The new project goes first, replaces any project with the same id, and becomes the
        // selected one, in the selected folder.
        mutateState { app ->
            CreateProjectUpdate(seed)(app.copy(projects = app.projects.filterNot { it.id == seed.id }))
        }
    }

    // An id that matches no project does not stick, because normalizeState replaces it with the
    // first project's id, or with null when there are no projects.
    fun selectProject(projectId: String) {
        mutateState { state ->
            state.copy(
                selectedProjectId = projectId,
            )
        }
    }

    // The edit is applied by UpdateProjectFields, so a title or goal that is blank after trimming
    // keeps its old value.
    fun updateProject(projectId: String, title: String, goal: String, teacherTone: ProjectTeacherTone, textbooks: List<ProjectTextbook>? = null) {
        // A null textbooks list keeps the project's current textbooks; a new list is indexed again.
        mutateProject(projectId, UpdateProjectFields(textbooks, title, goal, teacherTone))
    }

    // Example: with projects A, B and C and B selected, deleting B selects A. With C selected,
    // deleting A keeps C. A selection that was already stale falls back to the first remaining
    // project.
    fun deleteProject(projectId: String) {
        mutateState { state ->
            val remaining = state.projects.filterNot { it.id == projectId }
            state.copy(
                projects = remaining,
                selectedProjectId = if (state.selectedProjectId == projectId) {
                    remaining.firstOrNull()?.id
                } else {
                    state.selectedProjectId.takeIf { id -> remaining.any { it.id == id } }
                        ?: remaining.firstOrNull()?.id
                },
            )
        }
    }

    // Prompts, placeholders and generated texts read appLanguage when each call is made, so a
    // change affects only later calls and jobs started after it.
    fun setLanguage(language: AppLanguage) {
        mutateState { state -> state.copy(settings = state.settings.copy(appLanguage = language)) }
    }

    fun setTeachingStyle(style: TeachingStyle) {
        mutateState { state ->
            state.copy(settings = state.settings.copy(teachingStyle = style))
        }
    }

    // Appends the user's message to the project synchronously, then starts the teacher reply in
    // the background. The reply job reads the project again and so sees the new message.
    fun sendMessage(
        projectId: String,
        text: String,
        imageBase64: String? = null,
        audioBase64: String? = null,
        audioFormat: String? = null,
        audioDurationMillis: Long? = null,
    ) {
        val trimmed = text.trim()
        // A message with no text, no image and no audio is dropped before anything changes.
        if (trimmed.isBlank() && imageBase64.isNullOrBlank() && audioBase64.isNullOrBlank()) return
        val message = ChatMessage(
            role = ChatRole.User,
            content = trimmed.ifBlank {
                if (!audioBase64.isNullOrBlank()) {
                    _state.value.settings.appLanguage.text(
                        zh = "我发了一段语音，请帮我评估。",
                        en = "I sent a voice recording. Please assess it.",
                    )
                } else {
                    _state.value.settings.appLanguage.text(
                        zh = "我发了一张图片，请帮我评估。",
                        en = "I sent an image. Please assess it.",
                    )
                }
            },
            imageBase64 = imageBase64,
            audioBase64 = audioBase64,
            audioFormat = audioFormat,
            audioDurationMillis = audioDurationMillis,
        )
        mutateProject(projectId) { project ->
            project.copy(messages = project.messages + message)
        }
        // The reply runs on the repository scope, not the caller's, so it continues after the
        // screen that sent the message is gone.
        scope.launch {
            generateTeacherReply(projectId = projectId, userMessage = message)
        }
    }

    // The language and the project snapshot are read here, before the launch. If the project is
    // missing, the job ends without any change.
    fun generateCard(projectId: String, topic: String, sourceText: String) {
        val language = _state.value.settings.appLanguage
        val project = _state.value.projects.firstOrNull { it.id == projectId }
        scope.launch {
            if (project == null) return@launch
            // The request uses the project and language read at call time, not any later edits.
            runGenerateCard(project, projectId, topic, sourceText, language)
        }
    }

    // Builds a detail card locally in the current language and does not save it to any project.
    fun explorationCard(text: String, projectId: String?): LearningCard =
        LearningCardExplorationEngine.createDetailCard(
            text = text,
            projectId = projectId,
            language = _state.value.settings.appLanguage,
        )!!

    // An unknown card id leaves the list as it is, though the state is still normalized and
    // persisted.
    fun deleteCard(projectId: String, cardId: String) {
        mutateProject(projectId) { project ->
            project.copy(
                savedCards = project.savedCards.filterNot { it.id == cardId },
            )
        }
    }

    // The card is matched by the id of the given card only. Title and summary are trimmed but kept
    // even when blank, and sections are stored exactly as passed.
    fun updateCard(projectId: String, card: LearningCard, title: String, summary: String, sections: List<LearningCardSection>) {
        mutateProject(projectId) { project ->
            project.copy(
                savedCards = project.savedCards.map {
                    if (it.id != card.id) {
                        it
                    } else {
                        // Other cards are returned unchanged.
                        it.copy(
                            title = title.trim(),
                            summary = summary.trim(),
                            sections = sections,
                        )
                    }
                }
            )
        }
    }

    // The project and language are read at call time. The variant job is skipped when the project
    // no longer exists.
    fun regenerateCardVariant(projectId: String, card: LearningCard, format: LearningCardFormat) {
        val language = _state.value.settings.appLanguage
        val project = _state.value.projects.firstOrNull { it.id == projectId }
        scope.launch {
            if (project == null) return@launch
            RegenerateCardVariant(project, this@MeduRepository, projectId, card, format, language)()
        }
    }

    // Moves one saved card next to another within the same list. Unknown ids or a drop onto itself
    // leave the project unchanged.
    fun reorderSavedCard(projectId: String, draggedCardId: String, targetCardId: String, placeAfterTarget: Boolean = false) {
        mutateProject(projectId) { project ->
            val sortedCards = project.savedCards.toMutableList()
            val fromIndex = sortedCards.indexOfFirst { it.id == draggedCardId }
            val toIndex = sortedCards.indexOfFirst { it.id == targetCardId }
            if (fromIndex !in sortedCards.indices || toIndex !in sortedCards.indices || fromIndex == toIndex) {
                return@mutateProject project
            }
            // Example: for cards a, b, c and d, dragging a after c gives fromIndex 0 and toIndex
            // 2, so the insertion index is 3, shifted to 2, and the result is b, c, a, d. Dragging
            // d before b inserts at 1 and gives a, d, b, c.
            var insertionIndex = if (placeAfterTarget) toIndex + 1 else toIndex
            // Removing the dragged card first shifts the later positions down by one.
            if (fromIndex < insertionIndex) insertionIndex -= 1
            val draggedCard = sortedCards.removeAt(fromIndex)
            sortedCards.add(insertionIndex, draggedCard)
            project.copy(savedCards = sortedCards)
        }
    }

    // Turns one knowledge chunk into a saved card and records it in the chat. An unknown chunk id
    // leaves the project unchanged.
    fun saveKnowledgeMemoryCard(projectId: String, chunkId: String) {
        val language = _state.value.settings.appLanguage
        mutateProject(projectId) { project ->
            val result = project.memoryResult(chunkId) ?: return@mutateProject project
            val card = KnowledgeMemoryEngine.cardSeed(result, language)
            // The duplicate check uses the sourceChunkID render hint set by the card seed. Cards
            // without that hint are never treated as duplicates.
            val sourceChunkId = card.renderHints["sourceChunkID"]
            // A card made from the same source chunk is saved only once.
            if (!sourceChunkId.isNullOrBlank() && project.savedCards.any { it.renderHints["sourceChunkID"] == sourceChunkId }) {
                return@mutateProject project
            }
            // The new card goes to the front of savedCards. A chat message carrying the same card
            // is appended, and the project timestamp is bumped.
            project.copy(
                savedCards = listOf(card) + project.savedCards,
                messages = project.messages + ChatMessage(
                    role = ChatRole.Assistant,
                    content = language.text("已从资料记忆生成卡片：${card.title}", "Created a card from source memory: ${card.title}"),
                    card = card,
                ),
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    // Unlike generateCard, a missing project is not checked here. The null snapshot is passed on
    // to runGenerateKnowledgeMemoryMap.
    fun generateKnowledgeMemoryMap(projectId: String, chunkId: String) {
        val language = _state.value.settings.appLanguage
        val project = _state.value.projects.firstOrNull { it.id == projectId }
        scope.launch {
            runGenerateKnowledgeMemoryMap(project, projectId, chunkId, language)
        }
    }

    // As with the memory map, the snapshot may be null and is handed on unchecked.
    fun generateMapFromCard(projectId: String, card: LearningCard) {
        val language = _state.value.settings.appLanguage
        val project = _state.value.projects.firstOrNull { it.id == projectId }
        scope.launch {
            generateMapFromCardJob(project, projectId, card, language)
        }
    }

    // A blank topic is later replaced by the project title inside requestAiQuizPaper. A missing
    // project leads to a null paper being handed to StartQuizUpdate.
    fun startQuiz(projectId: String, difficulty: QuizDifficulty = QuizDifficulty.Medium, topic: String = "") {
        val language = _state.value.settings.appLanguage
        val project = _state.value.projects.firstOrNull { it.id == projectId }
        scope.launch {
            startQuizPaper(project, projectId, difficulty, topic, language)
        }
    }

    // Does nothing without the project or a pending quiz. Grading uses the paper and profile as
    // they are at call time.
    fun submitQuiz(projectId: String, answers: List<QuizAttemptAnswer>) {
        val language = _state.value.settings.appLanguage
        val project = _state.value.projects.firstOrNull { it.id == projectId } ?: return
        val paper = project.pendingQuiz ?: return
        scope.launch {
            // Falls back to local scoring when the AI evaluation gives no result.
            val summary = requestAiQuizEvaluation(project, paper, answers, language)
                ?: InteractiveQuizEvaluator.evaluate(paper, answers, language)
            // The new profile is computed from the profile in the call-time snapshot.
            // SubmitQuizUpdate then replaces the project's profile with it as a whole.
            val profile = SkillEngine.applyEvidence(
                project.profile,
                EvidenceSource.Quiz,
                summary.evidence,
                language.text("互动测验", "Interactive quiz"),
            )
            // The score is truncated, not rounded, in the message. For example, 66.7 is shown as
            // 66.
            val summaryMessage = ChatMessage(
                role = ChatRole.Assistant,
                content = language.text(
                    "测验完成：${summary.correctCount}/${summary.totalCount}，约 ${summary.scorePercent.toInt()} 分。我已经把这次结果写入能力画像。",
                    "Quiz complete: ${summary.correctCount}/${summary.totalCount}, about ${summary.scorePercent.toInt()}%. I updated the skill profile with this result.",
                ),
            )
            mutateProject(projectId, SubmitQuizUpdate(profile, summaryMessage, summary))
        }
    }

    // Makes a custom map together with its root node. A title that is blank after trimming is
    // ignored.
    fun createMap(projectId: String, title: String, kind: KnowledgeMapKind) {
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank()) return
        // The map and root ids are random UUIDs, so two maps with the same title never collide.
        val mapId = UUID.randomUUID().toString()
        val rootNodeId = UUID.randomUUID().toString()
        // conceptID may be null, because normalizedProjectConceptId rejects titles shorter than
        // two characters.
        val rootNode = CognitiveNode(
            id = rootNodeId,
            mapId = mapId,
            conceptID = cleanTitle.normalizedProjectConceptId(),
            title = cleanTitle,
            summary = _state.value.settings.appLanguage.text("根节点", "Root node"),
            knowledgeType = LearningCardFactory.knowledgeTypeFor(cleanTitle),
            source = CognitiveNodeSource.Manual,
        )
        val map = CognitiveMap(
            id = mapId,
            projectId = projectId,
            title = cleanTitle,
            kind = kind,
            rootNodeId = rootNode.id,
            isCustom = true,
        )
        // The map and its root node are appended in one transform, so the map's root id always
        // refers to a node that exists.
        mutateProject(projectId) { current ->
            current.copy(
                cognitiveMaps = current.cognitiveMaps + map,
                cognitiveNodes = current.cognitiveNodes + rootNode,
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    // A blank title is ignored. The project timestamp changes even when no map has the given id.
    fun renameMap(projectId: String, mapId: String, title: String, kind: KnowledgeMapKind) {
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank()) return
        mutateProject(projectId) { project ->
            project.copy(
                cognitiveMaps = project.cognitiveMaps.map { map ->
                    if (map.id == mapId) map.copy(title = cleanTitle, kind = kind, updatedAt = System.currentTimeMillis()) else map
                },
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    // Removes the map, every node tagged with its id, the references to those nodes in other
    // nodes' childIds, and any edge touching them.
    fun deleteMap(projectId: String, mapId: String) {
        mutateProject(projectId) { project ->
            val removedIds = project.cognitiveNodes.filter { it.mapId == mapId }.map { it.id }.toSet()
            project.copy(
                cognitiveMaps = project.cognitiveMaps.filterNot { it.id == mapId },
                cognitiveNodes = project.cognitiveNodes.filterNot { it.id in removedIds }.map { node ->
                    node.copy(childIds = node.childIds.filterNot { it in removedIds })
                },
                cognitiveEdges = project.cognitiveEdges.filter { it.sourceId !in removedIds && it.targetId !in removedIds },
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    // Adds a manual node under a parent and links it with an edge whose relation follows the map
    // kind.
    fun addNode(projectId: String, mapId: String, parentId: String?, title: String, summary: String = "", timelineDateLabel: String? = null) {
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank()) return
        mutateProject(projectId) { project ->
            val syncedParentId = if (project.cognitiveMaps.firstOrNull { it.id == mapId }?.kind == KnowledgeMapKind.Timeline) null else parentId
            // A null parent falls back to the map's root. If the map is missing as well, the node
            // gets no parent and no edge.
            val pid = syncedParentId ?: project.cognitiveMaps.firstOrNull { it.id == mapId }?.rootNodeId
            val node = CognitiveNode(
                mapId = mapId,
                parentId = pid,
                conceptID = cleanTitle.normalizedProjectConceptId(),
                title = cleanTitle,
                summary = summary,
                timelineDateLabel = timelineDateLabel?.trim()?.takeIf { it.isNotBlank() },
                knowledgeType = LearningCardFactory.knowledgeTypeFor(cleanTitle),
                source = CognitiveNodeSource.Manual,
            )
            // The parent's childIds gain the new id only when that parent exists in this map.
            // Otherwise the project is used unchanged.
            val nextParent = pid?.let { targetId ->
                project.cognitiveNodes
                    .firstOrNull { it.id == targetId && it.mapId == mapId }
                    ?.let {
                        project.copy(
                            cognitiveNodes = project.cognitiveNodes.map { existing ->
                                if (existing.id == targetId) existing.copy(childIds = existing.childIds + node.id, updatedAt = System.currentTimeMillis()) else existing
                            },
                        )
                    }
            } ?: project
            // An edge is added whenever a parent id was resolved, even if no parent node was
            // found. Its relation comes from the map kind, or from Tree when the map is missing;
            // for example, a Flow map gives LeadsTo.
            nextParent.copy(
                cognitiveNodes = nextParent.cognitiveNodes + node,
                cognitiveEdges = if (pid != null) nextParent.cognitiveEdges + KnowledgeEdge(mapId = mapId, sourceId = pid, targetId = node.id, relation = (project.cognitiveMaps.firstOrNull { it.id == mapId }?.kind ?: KnowledgeMapKind.Tree).defaultRelation()) else nextParent.cognitiveEdges,
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    // Edits text fields of a node matched by id alone. The project timestamp changes even when no
    // node matches.
    fun updateNode(projectId: String, mapId: String, nodeId: String, title: String, summary: String, timelineDateLabel: String?) {
        mutateProject(projectId) { project ->
            val isTimeline = project.cognitiveMaps.firstOrNull { it.id == mapId }?.kind == KnowledgeMapKind.Timeline
            project.copy(
                cognitiveNodes = project.cognitiveNodes.map { node ->
                    if (node.id == nodeId) {
                        // A blank title keeps the old one, but the summary is stored trimmed even
                        // when empty. The date label changes only on Timeline maps, where a blank
                        // label becomes null.
                        node.copy(
                            title = title.trim().ifBlank { node.title },
                            summary = summary.trim(),
                            timelineDateLabel = if (isTimeline) timelineDateLabel?.trim()?.takeIf { it.isNotBlank() } else node.timelineDateLabel,
                            updatedAt = System.currentTimeMillis(),
                        )
                    } else {
                        node
                    }
                },
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    // A null target parent does nothing. The moving node must belong to the given map, and nodes
    // on Timeline maps are never moved.
    fun moveNode(projectId: String, mapId: String, nodeId: String, newParentId: String?) {
        if (newParentId == null) return
        mutateProject(projectId) { project ->
            val isTimeline = project.cognitiveMaps.firstOrNull { it.id == mapId }?.kind == KnowledgeMapKind.Timeline
            val target = project.cognitiveNodes.filter { it.mapId == mapId }
            val movingNode = target.firstOrNull { it.id == nodeId } ?: return@mutateProject project
            if (isTimeline) return@mutateProject project
            // A node cannot be moved below itself or one of its descendants.
            val subtree = descendantIds(project.cognitiveNodes, nodeId) + nodeId
            if (newParentId in subtree) return@mutateProject project
            // The old parent's childIds lose the node, and the edge from the old parent to the
            // node is swapped for one edge from the new parent.
            val oldParentId = movingNode.parentId
            // Example: for a chain A to B to C, moving A under C finds C in A's subtree {B, C, A}
            // and leaves the project unchanged.
            project.copy(
                cognitiveNodes = project.cognitiveNodes.map { node ->
                    when (node.id) {
                        nodeId -> node.copy(parentId = newParentId, updatedAt = System.currentTimeMillis())
                        // Because when takes the first matching branch, moving a node to its
                        // current parent lands here. The node is moved to the end of childIds, and
                        // its edge is replaced with a new one.
                        newParentId -> node.copy(childIds = node.childIds.filterNot { it == nodeId } + nodeId, updatedAt = System.currentTimeMillis())
                        oldParentId -> node.copy(childIds = node.childIds.filterNot { it == nodeId }, updatedAt = System.currentTimeMillis())
                        else -> node
                    }
                },
                cognitiveEdges = project.cognitiveEdges.filterNot { it.targetId == nodeId && it.sourceId == oldParentId } +
                    KnowledgeEdge(mapId = mapId, sourceId = newParentId, targetId = nodeId, relation = (project.cognitiveMaps.firstOrNull { it.id == mapId }?.kind ?: KnowledgeMapKind.Tree).defaultRelation()),
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    // Replaces the parent's childIds with the given order. The parent must exist in this map, or
    // nothing changes.
    fun reorderChildNodes(projectId: String, mapId: String, parentNodeId: String, childNodeIds: List<String>) {
        mutateProject(projectId) { project ->
            if (project.cognitiveNodes.none { it.id == parentNodeId && it.mapId == mapId }) return@mutateProject project
            // Example: for parent p, the list x, p, x, y becomes x, y. The listed ids are stored
            // as given, and the parentId fields of those nodes are not touched.
            val orderedIds = childNodeIds.filter { it != parentNodeId }.distinct()
            project.copy(
                cognitiveNodes = project.cognitiveNodes.map { node ->
                    if (node.id == parentNodeId && node.mapId == mapId) {
                        node.copy(childIds = orderedIds, updatedAt = System.currentTimeMillis())
                    } else {
                        node
                    }
                },
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    // Clears the stored canvas coordinates of every node in the map. The viewport is kept. A
    // missing map leaves the project unchanged.
    fun autoArrangeMap(projectId: String, mapId: String) {
        mutateProject(projectId) { project ->
            project.cognitiveMaps.firstOrNull { it.id == mapId } ?: return@mutateProject project
            project.copy(
                cognitiveNodes = project.cognitiveNodes.map { node -> if (node.mapId == mapId) node.copy(canvasX = null, canvasY = null) else node },
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    // Like autoArrangeMap, but it also resets the map's viewport to a default CanvasViewportState.
    fun resetMapLayout(projectId: String, mapId: String) {
        mutateProject(projectId) { project ->
            project.cognitiveMaps.firstOrNull { it.id == mapId } ?: return@mutateProject project
            project.copy(
                cognitiveNodes = project.cognitiveNodes.map { node -> if (node.mapId == mapId) node.copy(canvasX = null, canvasY = null) else node },
                cognitiveMaps = project.cognitiveMaps.map { if (it.id == mapId) it.copy(viewport = CanvasViewportState()) else it },
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    // The node is matched by both id and map. There is no check that the map exists, and the
    // project timestamp changes even when nothing matched.
    fun updateNodeCanvasPosition(projectId: String, mapId: String, nodeId: String, x: Float, y: Float) {
        mutateProject(projectId) { project ->
            project.copy(
                cognitiveNodes = project.cognitiveNodes.map { node ->
                    if (node.id == nodeId && node.mapId == mapId) node.copy(canvasX = x, canvasY = y, updatedAt = System.currentTimeMillis()) else node
                },
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    // Deletes a node together with its whole subtree, found through parentId links across all
    // maps. Every childIds entry and edge that refers to them is removed as well.
    fun deleteNode(projectId: String, nodeId: String) {
        mutateProject(projectId) { project ->
            // Root nodes of a map are never deleted.
            if (project.cognitiveMaps.any { it.rootNodeId == nodeId }) return@mutateProject project
            val removed = descendantIds(project.cognitiveNodes, nodeId) + nodeId
            val updatedNodes = project.cognitiveNodes
                .filterNot { it.id in removed }
                .map { node -> node.copy(childIds = node.childIds.filterNot { it in removed }) }
            project.copy(
                cognitiveNodes = updatedNodes,
                cognitiveEdges = project.cognitiveEdges.filterNot { it.sourceId in removed || it.targetId in removed },
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    // The change is applied by AddCardToMapUpdate with the map, card and optional parent.
    fun addCardToMap(projectId: String, mapId: String, card: LearningCard, parentId: String?) {
        mutateProject(projectId, AddCardToMapUpdate(mapId, card, parentId))
    }
    // The node must match both the id and the map in the call-time snapshot. When it does not, a
    // null node is passed to the job.
    fun generateCognitiveNodeCard(
        projectId: String,
        mapId: String,
        nodeId: String,
    ) {
        val language = _state.value.settings.appLanguage
        val project = _state.value.projects.firstOrNull { it.id == projectId }
        val node = project
            ?.cognitiveNodes
            ?.firstOrNull { it.id == nodeId && it.mapId == mapId }
        scope.launch {
            runGenerateCognitiveNodeCard(project, node, projectId, mapId, nodeId, language)
        }
    }

    // The edge is matched by id and map in the call-time snapshot. Its endpoint nodes are then
    // looked up among all of the project's nodes.
    fun generateCognitiveEdgeCard(
        projectId: String,
        mapId: String,
        edgeId: String,
    ) {
        val language = _state.value.settings.appLanguage
        val project = _state.value.projects.firstOrNull { it.id == projectId }
        val edge = project
            ?.cognitiveEdges
            ?.firstOrNull { it.id == edgeId && it.mapId == mapId }
        // Endpoint nodes come from the same snapshot; a missing endpoint stays null and the card is
        // then made locally.
        val source = if (project != null && edge != null) project.cognitiveNodes.firstOrNull { it.id == edge.sourceId } else null
        val target = if (project != null && edge != null) project.cognitiveNodes.firstOrNull { it.id == edge.targetId } else null
        scope.launch {
            runGenerateCognitiveEdgeCard(project, source, target, projectId, mapId, edgeId, language)
        }
    }

    // The given notebook replaces the map's whole notebook, so callers pass the full set of
    // strokes and the redo stack.
    fun updateMapHandwriting(
        projectId: String,
        mapId: String,
        notebook: HandwritingNotebook,
    ) {
        mutateProject(projectId, UpdateMapHandwritingProject(mapId, notebook))
    }

    // The evaluation job receives the call-time snapshot, which may be null when the project is
    // gone.
    fun refreshProjectEvaluation(projectId: String) {
        val language = _state.value.settings.appLanguage
        val project = _state.value.projects.firstOrNull { it.id == projectId }

        scope.launch {
            RefreshProjectEvaluation(project, this@MeduRepository, projectId, language)()
        }
    }

    // Each folder and ordering operation is a transform object handed to mutateState, so
    // normalizeState then cleans whatever it returns. Duplicate folder ids collapse, parent links
    // that point to the folder itself, to an unknown folder or into a cycle are cleared, projects
    // in unknown folders move to the top level, and a selected folder that no longer exists is
    // deselected.
    fun selectFolder(folderId: String?) {
        mutateState(SelectFolderUpdate(folderId))
    }

    fun createFolder(name: String) {
        mutateState(CreateFolderUpdate(name))
    }

    fun renameFolder(folderId: String, name: String) {
        mutateState(RenameFolderUpdate(folderId, name))
    }

    fun deleteFolder(folderId: String) {
        mutateState(DeleteFolderUpdate(folderId))
    }

    fun moveProjectToFolder(projectId: String, folderId: String?) {
        mutateState(ProjectToFolderMove(projectId, folderId))
    }

    fun moveProjectToParent(projectId: String) {
        mutateState(ProjectToParentMove(projectId))
    }

    fun moveFolderToParent(folderId: String) {
        mutateState(FolderToParentMove(folderId))
    }

    fun moveFolderToFolder(folderId: String, parentFolderId: String?) {
        mutateState(FolderToFolderMove(folderId, parentFolderId))
    }

    fun reorderProject(projectId: String, targetProjectId: String, placeAfterTarget: Boolean = false) {
        mutateState(ReorderProjectUpdate(projectId, targetProjectId, placeAfterTarget))
    }

    fun reorderFolder(folderId: String, targetFolderId: String, placeAfterTarget: Boolean = false) {
        mutateState(ReorderFolderUpdate(folderId, targetFolderId, placeAfterTarget))
    }

    // Writes the same JSON twice: once over the rolling sync file and once into a new timestamped
    // file. It returns the sync file. Write failures propagate to the caller.
    suspend fun saveLocalBackup(): File = withContext(ioDispatcher) {
        val directory = localBackupDirectory()
        directory.mkdirs()
        val json = exportBackupJson()
        val syncFile = syncBackupFile()
        syncFile.writeText(json, Charsets.UTF_8)
        File(directory, "medu-backup-${System.currentTimeMillis()}.json").writeText(json, Charsets.UTF_8)
        // Refreshed after both writes, so the counters include the new timestamped file.
        refreshLocalBackupStatus()
        _events.tryEmit("已保存本地备份：${syncFile.name}")
        syncFile
    }

    // Restores from the rolling sync file when it exists, otherwise from the newest JSON file in
    // the directory. It returns null when there is none.
    suspend fun restoreLatestLocalBackup(): File? = withContext(ioDispatcher) {
        refreshLocalBackupStatus()
        val latest = latestLocalBackupFile() ?: return@withContext null
        // Unlike restoreBackupJson, a decode failure here throws to the caller, and nothing has
        // been changed at that point.
        val decoded = WorkspaceBackupEngine.decode(latest.readText(Charsets.UTF_8))
        val restored = normalizeState(decoded.state)
        // The snapshot is taken before the state is replaced, so the pre-restore workspace
        // survives as a file with the restore prefix.
        val recovery = preserveRestoreRecoveryBackup()
        applyRestoredState(restored)
        refreshLocalBackupStatus()
        _events.tryEmit("已恢复本地备份：${latest.name}，恢复前快照：${recovery.name}")
        latest
    }

    // Encodes the in-memory state, which may be newer than what the background persist has written
    // so far.
    suspend fun exportBackupJson(): String = withContext(ioDispatcher) {
        WorkspaceBackupEngine.encode(_state.value)
    }

    // Returns false instead of throwing. Decoding and normalizing come first, so malformed JSON
    // changes nothing. A later failure while writing the snapshot or persisting also gives false,
    // even though the snapshot or the new state may already be in place.
    suspend fun restoreBackupJson(json: String): Boolean = withContext(ioDispatcher) {
        try {
            val decoded = WorkspaceBackupEngine.decode(json)
            val restored = normalizeState(decoded.state)
            val recovery = preserveRestoreRecoveryBackup()
            applyRestoredState(restored)
            _events.tryEmit("已导入备份，恢复前快照：${recovery.name}")
            true
        } catch (_: Exception) {
            false
        }
    }

    // Lists every JSON file in the backup directory, newest first by modification time. This
    // includes the rolling sync file and the restore snapshots, so backupCount counts those too. A
    // missing directory gives an empty list.
    fun localBackupFiles(): List<File> {
        return localBackupDirectory()
            .listFiles { file -> file.isFile && file.extension == "json" }
            ?.sortedByDescending { it.lastModified() }
            .orEmpty()
    }

    // The rolling sync backup takes precedence over the timestamped ones.
    fun latestLocalBackupFile(): File? {
        val sync = syncBackupFile().takeIf { it.isFile }
        return sync ?: localBackupFiles().firstOrNull()
    }

    // Publishes the count and the newest file's name and time. Callers run it after each save or
    // restore, and it is not refreshed on its own.
    fun refreshLocalBackupStatus() {
        val files = localBackupFiles()
        val latest = latestLocalBackupFile()
        _backup.value = BackupRuntimeState(
            backupCount = files.size,
            latestFileName = latest?.name,
            latestUpdatedAt = latest?.lastModified(),
        )
    }

    private fun localBackupDirectory(): File = File(context.filesDir, BACKUP_DIRECTORY_NAME)

    private fun syncBackupFile(): File = File(localBackupDirectory(), SYNC_BACKUP_FILE_NAME)

    // Publishes the given state as it is, without normalizeState, so callers normalize first. It
    // then waits until the state is stored, unlike mutateState.
    internal suspend fun applyRestoredState(restored: AppPersistedState) {
        _state.value = restored
        persistState(restored)
    }

    // Snapshot of the current state, written before a restore replaces it.
    internal suspend fun preserveRestoreRecoveryBackup(): File {
        // The file name uses the current millisecond, so repeated restores each keep their own
        // snapshot.
        val directory = localBackupDirectory().also { it.mkdirs() }
        val recoveryFile = File(directory, "$RESTORE_BACKUP_PREFIX${System.currentTimeMillis()}.json")
        recoveryFile.writeText(WorkspaceBackupEngine.encode(_state.value), Charsets.UTF_8)
        return recoveryFile
    }

    // Exchanges the account token for a short-lived AI session token, then asks for speech audio.
    // A missing session or token throws a 401 MeduApiException before any network call.
    suspend fun synthesizeSpeech(text: String, speechLanguage: ProjectSpeechLanguage): ByteArray = withContext(ioDispatcher) {
        val session = _account.value.session ?: throw MeduApiException(401, "No active session")
        val token = api.aiSession(session.token ?: throw MeduApiException(401, "No active session")).token
        api.synthesizeSpeech(token, text, speechLanguage)
    }
    // Chooses the reply by the project's setup phase. Clarification and Diagnostic replies are
    // built locally and never call the remote AI. Other phases use requestAiReply and fall back to
    // a fixed notice.
    private suspend fun generateTeacherReply(projectId: String, userMessage: ChatMessage) {
        val language = _state.value.settings.appLanguage
        // Reads the project again from the live state, which already holds the user's message
        // appended by sendMessage.
        val project = _state.value.projects.firstOrNull { it.id == projectId } ?: return
        when (project.setupPhase) {
            ProjectSetupPhase.Clarification -> {
                val questions = ProjectInference.diagnosticQuestions(project, language).joinToString("\n")
                // The first 80 characters of the learner's reply become the target outcome in the
                // learner profile.
                val learnerProfile = project.learnerProfile.copy(
                    targetOutcome = userMessage.content.take(80),
                    lastUpdated = System.currentTimeMillis(),
                )
                // The Chinese and English variants carry the same diagnostic questions, and
                // language.text chooses one of them.
                val responseText = "我先根据你的回答搭了一个初始学习者画像。下面进入第一轮诊断，请尽量按题号回答；你的真实回答会直接影响后续路线。\n\n$questions"
                val visibleText = "I used your reply to sketch an initial learner profile. Now let’s move into the first diagnostic round. Please answer by number because your real answers shape the next path.\n\n$questions"
                appendAssistant(projectId, language.text(responseText, visibleText), TeacherReplyProfileUpdate(learnerProfile))
                return
            }
            ProjectSetupPhase.Diagnostic -> {
                // The learner's diagnostic answer is scored locally by diagnosticEvidence and
                // applied to the skill profile. The result and a fixed three-step plan are stored
                // by TeacherReplyProjectUpdate.
                val diagnosticResult = SkillEngine.applyEvidence(
                    profile = project.profile,
                    source = EvidenceSource.Diagnostic,
                    evidence = diagnosticEvidence(userMessage.content, project.scoringPreset),
                    note = language.text("初始诊断", "Initial diagnostic"),
                )
                val planPreview = LearningPlan(
                    title = language.text("第一阶段学习路线", "Stage 1 Learning Path"),
                    items = listOf(
                        LearningPlanItem(
                            title = language.text("补齐核心概念", "Fill core concepts"),
                            detail = language.text("每天用 15 分钟复述一个核心概念。", "Spend 15 minutes daily explaining one core concept."),
                        ),
                        LearningPlanItem(
                            title = language.text("小测纠错", "Quiz correction"),
                            detail = language.text("每次练习后记录一个错误原因。", "After each practice, record one reason for mistakes."),
                        ),
                        LearningPlanItem(
                            title = language.text("生成图谱", "Build map"),
                            detail = language.text("把本周内容整理成 1 张认知地图。", "Turn this week's material into one cognitive map."),
                        ),
                    ),
                )
                appendAssistant(
                    projectId,
                    language.text(
                        "诊断完成。你的当前等级是 ${diagnosticResult.profile.level.rawValue}，总分约 ${diagnosticResult.profile.overallScore.toInt()}/100。接下来我会先抓核心概念和高频误区，再用卡片、测验和图谱固定下来。",
                        "Diagnostic complete. Your current level is ${diagnosticResult.profile.level.rawValue}, about ${diagnosticResult.profile.overallScore.toInt()}/100. Next, we will focus on core concepts and common traps, then stabilize them with cards, quizzes, and maps.",
                    ),
                    TeacherReplyProjectUpdate(diagnosticResult, planPreview),
                )
                return
            }
            else -> {
            }
        }

        // A null or blank reply posts the fixed unavailable notice, so the chat always gets an
        // assistant message.
        val reply = requestAiReply(project, userMessage)
        if (reply.isNullOrBlank()) {
            appendAssistant(projectId, remoteAiUnavailableMessage(language))
        } else {
            appendAssistant(projectId, reply)
            // After a successful reply, a message containing either of two Chinese keywords or the
            // word card, in any case, also starts card generation, with the project title as the
            // topic.
            if (userMessage.content.contains("卡片") || userMessage.content.contains("总结") || userMessage.content.lowercase().contains("card")) {
                generateCard(projectId, project.title, userMessage.content)
            }
        }
    }

    // Builds three pieces of evidence from a diagnostic reply's length and wording. The preset
    // chooses which three skill dimensions they feed.
    private fun diagnosticEvidence(text: String, preset: ProjectScoringPreset): List<SkillEvidence> {
        // Length is measured against 180 characters and clamped. For example, 90 characters give
        // 0.5, 30 characters give 0.25 instead of 0.17, and 400 characters give 1.0.
        val length = text.length.toDouble().div(180.0).coerceIn(0.25, 1.0)
        // A reply containing any of these connective words counts as structured and raises the
        // accuracy value from 0.55 to 0.78.
        val hasStructure = text.contains(Regex("(因为|所以|therefore|because|原因|步骤)"))
        val accuracy = if (hasStructure) 0.78 else 0.55
        val dimensions = when (preset) {
            ProjectScoringPreset.Language -> listOf(SkillDimension.Application, SkillDimension.Retention, SkillDimension.Fundamentals)
            ProjectScoringPreset.Programming -> listOf(SkillDimension.Application, SkillDimension.Reasoning, SkillDimension.Transfer)
            ProjectScoringPreset.Stem -> listOf(SkillDimension.Fundamentals, SkillDimension.Reasoning, SkillDimension.Application)
            ProjectScoringPreset.Exam -> listOf(SkillDimension.Application, SkillDimension.Retention, SkillDimension.Transfer)
            ProjectScoringPreset.General -> listOf(SkillDimension.Fundamentals, SkillDimension.Application, SkillDimension.Reasoning)
        }
        // The second argument rises with position, 2, 3 and 4, for the first, second and third
        // dimension. The other values are the same for all three.
        return dimensions.mapIndexed { index, dimension ->
            SkillEvidence(
                dimension,
                index + 2,
                length,
                accuracy,
                0.62,
                90.0,
            )
        }
    }

    // Returns null without any event when there is no session token. On failure it returns null
    // and emits a notice, and a blank reply also gives null. An image takes precedence over audio,
    // and plain text uses chat completion.
    private suspend fun requestAiReply(project: LearningProject, userMessage: ChatMessage): String? {
        return withContext(ioDispatcher) {
            val token = _account.value.session?.token ?: return@withContext null
            runCatching {
                when {
                    !userMessage.imageBase64.isNullOrBlank() -> {
                        api.imageAssessmentBestEffort(
                            accountToken = token,
                            prompt = imageAssessmentPrompt(project, userMessage.content, _state.value.settings.appLanguage),
                            imageBase64 = userMessage.imageBase64,
                        )
                    }
                    !userMessage.audioBase64.isNullOrBlank() -> {
                        // Speech assessment needs a separate AI session token, obtained from the
                        // account token first.
                        val handoff = api.aiSession(token)
                        api.speechAssessment(
                            sessionToken = handoff.token,
                            prompt = speechAssessmentPrompt(project, userMessage.content, _state.value.settings.appLanguage),
                            audioBase64 = userMessage.audioBase64,
                            format = userMessage.audioFormat ?: "m4a",
                        )
                    }
                    else -> {
                        // Up to three knowledge-memory matches are found for the message, or for
                        // the project title when the message is blank, and are passed into the
                        // system prompt as local context.
                        val localContext = KnowledgeMemoryEngine.promptContext(
                            results = KnowledgeMemoryEngine.search(
                                userMessage.content.ifBlank { project.title },
                                project.knowledgeChunks,
                                project.knowledgeSources,
                                3,
                            ),
                        )
                        // The system prompt comes first, then the last ten stored messages with
                        // every non-user role sent as assistant, and then the current message.
                        val messages = listOf(
                            LlmMessage("system", PromptBuilder.teacherSystemPrompt(project, _state.value.settings, localContext)),
                        ) + project.messages.takeLast(10).map { message ->
                            LlmMessage(
                                role = if (message.role == ChatRole.User) "user" else "assistant",
                                content = message.content,
                            )
                        } + LlmMessage("user", userMessage.content)
                        // The model name comes from settings at the time of the request.
                        api.chatCompletionBestEffort(token, _state.value.settings.deepSeekModel, messages)
                    }
                }
            }.onFailure { error ->
                _events.tryEmit(remoteAiFailureEvent(error, _state.value.settings.appLanguage))
            }.getOrNull()?.takeIf { it.isNotBlank() }
        }
    }

    // The learner's note is replaced by a fixed line when blank. The reply is asked for as plain
    // prose in the chosen language.
    private fun imageAssessmentPrompt(project: LearningProject, userText: String, language: AppLanguage): String {
        return language.text(
            """
            你是 Medu 的 AI 老师。请根据图片和用户说明评估学习答案。
            项目：${project.title}
            用户说明：${userText.ifBlank { "用户上传了一张图片答案" }}
            输出：先判断答案/过程质量，再指出一个最重要问题，最后给一个下一步练习。用自然中文，不要 Markdown。
            """.trimIndent(),
            """
            You are Medu's AI teacher. Assess the learner's answer from the image and note.
            Project: ${project.title}
            Learner note: ${userText.ifBlank { "The learner uploaded an image answer" }}
            Output: judge answer/process quality first, then identify one key issue, then give one next practice step. Natural English, no Markdown.
            """.trimIndent(),
        )
    }

    private fun speechAssessmentPrompt(project: LearningProject, userText: String, language: AppLanguage): String {
        return language.text(
            """
            你是 Medu 的 AI 老师。请根据语音和用户说明评估口语/表达。
            项目：${project.title}
            用户说明：${userText.ifBlank { "用户上传了一段语音" }}
            输出：先评估内容清晰度、表达自然度和下一步发音/表达练习。用自然中文，不要 Markdown。
            """.trimIndent(),
            """
            You are Medu's AI teacher. Assess the learner's spoken answer from the audio and note.
            Project: ${project.title}
            Learner note: ${userText.ifBlank { "The learner uploaded a voice recording" }}
            Output: assess clarity, naturalness, and one next pronunciation/expression practice step. Natural English, no Markdown.
            """.trimIndent(),
        )
    }

    // Builds a card locally from topic and text, with no network call. The source mode is
    // material, and the seed is the topic or, when that is blank, the source text.
    internal fun localLearningCard(
        projectId: String,
        topic: String,
        sourceText: String,
        language: AppLanguage,
    ): LearningCard = LearningCardFactory.createCard(topic, sourceText, language).withProjectContext(
        projectId,
        "material",
        topic.ifBlank { sourceText },
        listOf(topic, sourceText),
    )

    // Returns null when there is no token, when the request fails, or when the reply cannot be
    // decoded into a card. The language is read from settings here instead of being passed in.
    internal suspend fun requestAiLearningCard(project: LearningProject, request: LearningCardRequest, preferredFormat: LearningCardFormat?): LearningCard? {
        val language = _state.value.settings.appLanguage
        val raw = requestAiText(
            listOf(
                LlmMessage("system", language.text("你是一位专业老师，只输出学习卡片 JSON。不要 Markdown，不要代码块，不要解释。", "You are a professional teacher. Output study-card JSON only. No markdown, code fences, or explanation.")),
                LlmMessage("user", learningCardPrompt(project, request, preferredFormat, language)),
            ),
            language = language,
        ) ?: return null
        val decoded = decodeAiLearningCard(raw, preferredFormat, language) ?: return null
        // Example: a Relationship request from Cells to Tissues gives the seed "Cells -> Tissues"
        // and the source mode relationship.
        val sourceRef = when (request) {
            is LearningCardRequest.Material -> request.topic.ifBlank { request.sourceText }
            is LearningCardRequest.Detail -> request.fragment
            is LearningCardRequest.Relationship -> "${request.source} -> ${request.target}"
        }
        val sourceTypeText = when (request) {
            is LearningCardRequest.Material -> "material"
            is LearningCardRequest.Detail -> "detail"
            is LearningCardRequest.Relationship -> "relationship"
        }
        return decoded.withProjectContext(
            projectID = project.id,
            sourceMode = sourceTypeText,
            sourceSeed = sourceRef,
            conceptSeeds = listOf(project.title, sourceRef, decoded.title),
            renderHints = mapOf("generatedBy" to "remoteAI")
        )
    }

    // The request kind decides the task text. Relationship requests also name the map kind in the
    // chosen language.
    private fun learningCardPrompt(project: LearningProject, request: LearningCardRequest, preferredFormat: LearningCardFormat?, language: AppLanguage): String {
        val requestText = when (request) {
            is LearningCardRequest.Material -> language.text("主题：${request.topic}\n材料：${request.sourceText}", "Topic: ${request.topic}\nMaterial: ${request.sourceText}")
            is LearningCardRequest.Detail -> language.text("请解释这段内容并生成一张可学习卡片：\n${request.fragment}", "Explain this fragment and generate a study card:\n${request.fragment}")
            is LearningCardRequest.Relationship -> language.text(
                "请解释两个认知节点的关系：${request.source} -> ${request.target}。图谱类型：${request.mapKind.localized(language)}",
                "Explain the relationship between two cognitive nodes: ${request.source} -> ${request.target}. Map kind: ${request.mapKind.localized(language)}",
            )
        }
        // With no preferred format, the model is told to choose one. Either way,
        // decodeAiLearningCard later accepts any format value it can match.
        val formatText = preferredFormat?.let { "preferred format enum name: ${it.name}" } ?: "choose the best format"
        return language.text(
            """
            为 Medu 学习项目生成一张真实、具体、非模板化的学习卡片。
            项目：${project.title}
            目标：${project.goal}
            $requestText

            只输出严格 JSON：
            {
              "title": "string",
              "summary": "string",
              "format": "MindMap | CodeWalkthrough | Vocabulary | Formula | ConceptBreakdown | Procedure | Timeline | Taxonomy | Comparison | CaseStudy | Troubleshooting | CausalChain | Proof | Custom",
              "knowledgeType": "Concept | Procedure | Timeline | Taxonomy | Comparison | Formula | Code | Vocabulary | CaseStudy | Troubleshooting | CausalChain | Proof",
              "layout": "MindMap | StackedSections | FlowSteps | Timeline | TaxonomyTree | ComparisonGrid | CausalChain | ProofSteps",
              "sections": [
                {"title": "string", "content": "string", "type": "KeyPoints | Explanation | Code | Formula | Vocabulary | Examples | Notes | Custom"}
              ],
              "branches": [
                {"title": "string", "points": ["string"]}
              ]
            }
            要求：
            - $formatText
            - 至少 3 个 sections，每个 section 内容要来自主题本身，不要“定义/应用/误区”固定套话
            - summary 用真实老师口吻，2-4 句
            - 全部使用简体中文
            """.trimIndent(),
            """
            Generate a real, specific, non-template study card for Medu.
            Project: ${project.title}
            Goal: ${project.goal}
            $requestText

            Output strict JSON only:
            {
              "title": "string",
              "summary": "string",
              "format": "MindMap | CodeWalkthrough | Vocabulary | Formula | ConceptBreakdown | Procedure | Timeline | Taxonomy | Comparison | CaseStudy | Troubleshooting | CausalChain | Proof | Custom",
              "knowledgeType": "Concept | Procedure | Timeline | Taxonomy | Comparison | Formula | Code | Vocabulary | CaseStudy | Troubleshooting | CausalChain | Proof",
              "layout": "MindMap | StackedSections | FlowSteps | Timeline | TaxonomyTree | ComparisonGrid | CausalChain | ProofSteps",
              "sections": [
                {"title": "string", "content": "string", "type": "KeyPoints | Explanation | Code | Formula | Vocabulary | Examples | Notes | Custom"}
              ],
              "branches": [
                {"title": "string", "points": ["string"]}
              ]
            }
            Requirements:
            - $formatText
            - at least 3 sections grounded in the subject itself, not definition/application/pitfalls templates
            - teacher-like summary in 2-4 sentences
            - use English
            """.trimIndent(),
        )
    }

    internal suspend fun requestAiQuizPaper(
        project: LearningProject,
        difficulty: QuizDifficulty,
        topic: String,
        language: AppLanguage,
    ): InteractiveQuizPaper? {
        // A blank topic becomes the project title, both in the prompt and in the paper's topic.
        val safeTopic = topic.trim().ifBlank { project.title }
        val raw = requestAiText(
            listOf(
                LlmMessage("system", language.text("你是一位严格但懂教学设计的老师，只输出交互式测验 JSON。", "You are a strict teacher with strong instructional design sense. Output interactive quiz JSON only.")),
                LlmMessage("user", interactiveQuizPrompt(project, difficulty, safeTopic, language)),
            ),
            language = language,
        ) ?: return null
        return decodeAiQuizPaper(raw, project, difficulty, safeTopic, language)
    }

    private fun interactiveQuizPrompt(project: LearningProject, difficulty: QuizDifficulty, topic: String, language: AppLanguage): String {
        val questionKinds = difficulty.questionKinds.joinToString(", ") { it.name }
        // At most two items of reference text, each cut to 700 characters. An empty result is
        // replaced by a None word in the chosen language.
        val textbookContext = projectTextbookContext(project, maxBooks = 2, maxCharsPerBook = 700).ifBlank { language.text("无", "None") }
        return language.text(
        """
            为学习项目生成一份交互式试卷。
            项目：${project.title}
            目标：${project.goal}
            主题：$topic
            难度：${difficulty.localized(language)}
            题型顺序：$questionKinds
            教材参考：$textbookContext

            只输出严格 JSON：
            {
              "title": "string",
              "questions": [
                {
                  "kind": "single_choice | true_false | short_answer",
                  "prompt": "string",
                  "focusConcept": "string",
                  "conceptId": "string",
                  "dimension": "Fundamentals | Application | Reasoning | Retention | Transfer",
                  "options": ["string"],
                  "correctAnswer": "string",
                  "expectedKeywords": ["string"],
                  "explanation": "string",
                  "scoreWeight": 1.0
                }
              ]
            }
            要求：
            - 总题数必须是 ${difficulty.questionCount} 题，题型顺序严格一致
            - 单选题必须 4 个选项，correctAnswer 必须等于其中一个选项
            - 判断题 correctAnswer 必须是 true 或 false
            - 简答题必须有 2-5 个 expectedKeywords
            - 题目像真实老师出的，不要写模板说明
            """.trimIndent(),
        """
            Generate an interactive quiz paper for a learning project.
            Project: ${project.title}
            Goal: ${project.goal}
            Topic: $topic
            Difficulty: ${difficulty.localized(language)}
            Question kind order: $questionKinds
            Textbook reference: $textbookContext

            Output strict JSON only:
            {
              "title": "string",
              "questions": [
                {
                  "kind": "single_choice | true_false | short_answer",
                  "prompt": "string",
                  "focusConcept": "string",
                  "conceptId": "string",
                  "dimension": "Fundamentals | Application | Reasoning | Retention | Transfer",
                  "options": ["string"],
                  "correctAnswer": "string",
                  "expectedKeywords": ["string"],
                  "explanation": "string",
                  "scoreWeight": 1.0
                }
              ]
            }
            Requirements:
            - exactly ${difficulty.questionCount} questions with the required kind order
            - single-choice questions must have 4 options and correctAnswer must match one option
            - true/false correctAnswer must be true or false
            - short-answer questions must have 2-5 expectedKeywords
            - questions should sound like a real teacher, not template instructions
            """.trimIndent(),
        )
    }

    // Asks the AI to grade the answers and merges its JSON with local scoring. It returns null
    // when there is no token, the request fails, or the reply has no parsable object.
    private suspend fun requestAiQuizEvaluation(
        project: LearningProject,
        paper: InteractiveQuizPaper,
        answers: List<QuizAttemptAnswer>,
        language: AppLanguage,
    ): QuizAttemptSummary? {
        // One line per answer, for example "questionId=q1; dimension=Reasoning; prompt=What is…;
        // answer=…".
        val answerLines = answers.joinToString("\n") { answer ->
            val question = paper.questions.firstOrNull { it.id == answer.questionId }
            buildString {
                append("questionId=")
                append(answer.questionId)
                append("; dimension=")
                // For an answer whose question id is not on the paper, the id itself stands in for
                // both dimension and prompt.
                append(question?.dimension?.name ?: answer.questionId)
                append("; prompt=")
                append(question?.prompt ?: answer.questionId)
                append("; answer=")
                append(answer.answer)
            }
        }
        val raw =
            requestAiText(
                messages =
                    listOf(
                        LlmMessage(
                            role = "system",
                            content =
                                language.text(
                                    zh = "你是一位严格但公平的老师，只输出测验评分 JSON。",
                                    en = "You are a strict but fair teacher. Output quiz grading JSON only.",
                                ),
                        ),
                        LlmMessage(
                            role = "user",
                            content =
                                language.text(
                                    zh = """
                    请按真实回答批改这份测验。
                    项目：${project.title}
                    主题：${paper.topic}
                    题目与学生回答：
                    $answerLines

                    只输出严格 JSON：
                    {
                      "summary": "string",
                      "overallScore": 0,
                      "strengths": ["string"],
                      "gaps": ["string"],
                      "items": [
                        {"questionId": "string", "correctness": 0.0, "reasoning": 0.0, "feedback": "string"}
                      ]
                    }
                    要求 correctness/reasoning 范围 0...1；必须按真实回答给分，不要默认高分。
                    """.trimIndent(),
                                    en = """
                    Grade this quiz from the real answers.
                    Project: ${project.title}
                    Topic: ${paper.topic}
                    Questions and answers:
                    $answerLines

                    Output strict JSON only:
                    {
                      "summary": "string",
                      "overallScore": 0,
                      "strengths": ["string"],
                      "gaps": ["string"],
                      "items": [
                        {"questionId": "string", "correctness": 0.0, "reasoning": 0.0, "feedback": "string"}
                      ]
                    }
                    correctness/reasoning must be 0...1; grade from real answers only.
                    """.trimIndent(),
                                ),
                        ),
                    ),
                language = language,
            ) ?: return null
        return decodeAiQuizEvaluation(raw, paper, answers, language)
    }

    // Returns the model's text unchanged. It is null when there is no token, the call fails or the
    // reply is blank.
    internal suspend fun requestAiProjectEvaluation(
        project: LearningProject,
        language: AppLanguage,
    ): String? {
        // Each of the last six messages becomes the role's string form, a colon and the content.
        val recentText =
            project.messages
                .takeLast(6)
                .joinToString("\n") { message ->
                    "${message.role}: ${message.content}"
                }
        val raw =
            requestAiText(
                messages =
                    listOf(
                        LlmMessage(
                            role = "system",
                            content =
                                language.text(
                                    zh = "你是学习项目分析师，用真实老师口吻输出 2-4 句项目状态评估。",
                                    en = "You are a learning-project analyst. Output a 2-4 sentence project review in a natural teacher voice.",
                                ),
                        ),
                        LlmMessage(
                            role = "user",
                            content =
                                language.text(
                                    zh =
                                        "项目：${project.title}\n目标：${project.goal}\n当前等级：${project.profile.level.rawValue} ${
                                            project.profile.overallScore.toInt()
                                        }/100\n最近消息：$recentText\n请指出当前最该练的一点和下一步。",
                                    en =
                                        "Project: ${project.title}\nGoal: ${project.goal}\nCurrent level: ${project.profile.level.rawValue} ${
                                            project.profile.overallScore.toInt()
                                        }/100\nRecent messages: $recentText\nName the most important next practice point and the next step.",
                                ),
                        ),
                    ),
                language = language,
            )
        return raw
    }

    // The shared path for card, quiz paper, grading and review requests. No token gives null
    // silently. A thrown error is reported as an event in the given language and gives null, and a
    // blank reply gives null.
    private suspend fun requestAiText(
        messages: List<LlmMessage>,
        language: AppLanguage,
    ): String? =
        withContext(ioDispatcher) {
            val token = _account.value.session?.token ?: return@withContext null
            var requestResult: Result<String?>
            try {
                val raw: String? = api.chatCompletionBestEffort(token, _state.value.settings.deepSeekModel, messages)
                requestResult = Result.success(raw)
            } catch (error: Throwable) {
                requestResult = Result.failure(error)
            }
            requestResult.exceptionOrNull()?.let { error ->
                _events.tryEmit(remoteAiFailureEvent(error, language))
            }
            requestResult.getOrNull()?.takeIf { it.isNotBlank() }
        }

    private fun decodeAiLearningCard(
        raw: String,
        preferredFormat: LearningCardFormat?,
        language: AppLanguage,
    ): LearningCard? {
        // Cuts the outer object out of fenced or chatty replies before parsing. A reply with no
        // braces gives null.
        val jsonText = extractJSONObject(raw) ?: return null
        val json: JsonObject
        try {
            json = JsonParser.parseString(jsonText).asJsonObject
        } catch (error: Throwable) {
            return null
        }

        // Title and summary are both required. A card lacking either is rejected as a whole.
        val title = json.optString("title")?.takeIf { it.isNotBlank() } ?: return null
        val summary = json.optString("summary")?.takeIf { it.isNotBlank() } ?: return null
        // Format precedence is the JSON value, then the preferred format, then a format inferred
        // from the title and summary. For example, "time line" normalizes to timeline and matches
        // Timeline.
        val format =
            cardFormat(json.optString("format")) ?: preferredFormat
                ?: LearningCardFactory.knowledgeTypeFor(
                    text = "$title $summary",
                ).defaultFormat()
        // Both camelCase and snake_case keys are read. An unmatched value falls back to inference
        // from the title and summary.
        val knowledgeType =
            knowledgeType(json.optString("knowledgeType") ?: json.optString("knowledge_type"))
                ?: LearningCardFactory.knowledgeTypeFor(text = "$title $summary")
        // Sections lacking a title or content are skipped, and an unknown section type becomes
        // Custom.
        val sections =
            buildList {
                json.objArray("sections").forEach { item ->
                    val sectionTitle = item.optString("title")?.takeIf { it.isNotBlank() }
                    val sectionContent = item.optString("content")?.takeIf { it.isNotBlank() }
                    if (sectionTitle != null && sectionContent != null) {
                        add(
                            LearningCardSection(
                                title = sectionTitle,
                                content = sectionContent,
                                type = sectionType(item.optString("type")) ?: LearningCardSectionType.Custom,
                            ),
                        )
                    }
                }
            }.ifEmpty {
                // With no usable sections, the card still gets one Key Points section holding the
                // summary.
                listOf(
                    LearningCardSection(
                        title = language.text(zh = "关键点", en = "Key Points"),
                        content = summary,
                        type = LearningCardSectionType.KeyPoints,
                    ),
                )
            }
        // Branches without a title are skipped. When none remain, they are derived from the
        // sections.
        val branches =
            buildList {
                json.objArray("branches").forEach { item ->
                    val branchTitle = item.optString("title")?.takeIf { it.isNotBlank() } ?: return@forEach
                    // A branch without points may give a single content string instead. If both
                    // are missing, it is kept with no points.
                    val points =
                        item.stringArray("points").ifEmpty {
                            listOfNotNull(item.optString("content"))
                        }
                    add(LearningCardBranch(title = branchTitle, points = points))
                }
            }.ifEmpty { fallbackBranchesFromSections(sections, title) }

        // The layout falls back by format. The renderer hint mirrors the chosen format's raw
        // value.
        return LearningCard(
            title = title,
            summary = summary,
            format = format,
            knowledgeType = knowledgeType,
            sections = sections,
            branches = branches,
            layout = cardLayout(json.optString("layout")) ?: fallbackLayoutForFormat(format),
            renderHints =
                mapOf(
                    "renderer" to format.rawValue,
                    "generatedBy" to "remoteAI",
                ),
        )
    }

    // Builds a quiz paper only when the reply yields at least the difficulty's full question
    // count. Any shortfall gives null instead of a shorter paper.
    private fun decodeAiQuizPaper(
        raw: String,
        project: LearningProject,
        difficulty: QuizDifficulty,
        topic: String,
        language: AppLanguage,
    ): InteractiveQuizPaper? {
        val jsonText = extractJSONObject(raw) ?: return null
        val json: JsonObject
        try {
            json = JsonParser.parseString(jsonText).asJsonObject
        } catch (error: Throwable) {
            return null
        }

        // Dimensions come in preset weight order. An empty list falls back to every
        // SkillDimension.
        val dimensions = project.scoringPreset.dimensionsByWeight().ifEmpty { SkillDimension.entries }
        val questions =
            buildList {
                // Extra questions beyond the required count are ignored before validation.
                val rawQuestions = json.objArray("questions").take(difficulty.questionCount)
                // An unreadable kind takes the kind expected at that position for the difficulty,
                // and ShortAnswer when the position has none.
                rawQuestions.forEachIndexed { index, item ->
                    val kind =
                        questionKind(item.optString("kind"))
                            ?: difficulty.questionKinds.getOrNull(index)
                            ?: InteractiveQuizQuestionKind.ShortAnswer
                    // A question without a prompt is dropped. Because only the first questionCount
                    // items are read, one dropped question makes the whole paper fail the count
                    // check.
                    val prompt = item.optString("prompt")?.takeIf { it.isNotBlank() } ?: return@forEachIndexed
                    // A missing dimension rotates through the list. For example, with three
                    // dimensions the fifth question, index 4, takes the second one.
                    val dimension =
                        skillDimension(item.optString("dimension"))
                            ?: dimensions.getOrElse(index % dimensions.size) { dimensions.first() }
                    val options = item.stringArray("options")
                    val correctAnswer =
                        item.optString("correctAnswer") ?: item.optString("correct_answer")
                    // Only multiple choice is checked here. It needs at least two options and a
                    // correct answer. True/false and short answer questions pass without checks.
                    if (kind == InteractiveQuizQuestionKind.MultipleChoice && (options.size < 2 || correctAnswer.isNullOrBlank())) {
                        return@forEachIndexed
                    }
                    // A missing score weight takes the preset weight of the question's dimension,
                    // raised to at least 0.1.
                    add(
                        InteractiveQuizQuestion(
                            prompt = prompt,
                            kind = kind,
                            dimension = dimension,
                            difficulty = difficulty,
                            focusConcept = item.optString("focusConcept") ?: item.optString("focus_concept") ?: topic,
                            conceptId = item.optString("conceptId") ?: item.optString("conceptID") ?: item.optString("concept_id"),
                            options = if (kind == InteractiveQuizQuestionKind.TrueFalse) listOf("true", "false") else options,
                            correctAnswer =
                                if (kind == InteractiveQuizQuestionKind.TrueFalse) {
                                    // True/false options are always true and false. The answer is
                                    // normalized to a boolean token when possible, and otherwise
                                    // just lowercased.
                                    InteractiveQuizFactory.normalizedBooleanToken(correctAnswer)
                                        ?: correctAnswer?.lowercase()
                                } else {
                                    correctAnswer
                                },
                            expectedKeywords = item.stringArray("expectedKeywords").ifEmpty { item.stringArray("expected_keywords") },
                            explanation =
                                item.optString("explanation") ?: item.optString("explanationHint") ?: item.optString("explanation_hint").orEmpty(),
                            scoreWeight = item.optDouble("scoreWeight") ?: item.optDouble("score_weight") ?: project.scoringPreset.weight(dimension).coerceAtLeast(0.1),
                        ),
                    )
                }
            }

        // Example: a medium paper that needs five questions and gets four valid ones returns null.
        if (questions.size < difficulty.questionCount) return null
        return InteractiveQuizPaper(
            projectTitle = project.title,
            title = json.optString("title")?.takeIf { it.isNotBlank() } ?: language.text(zh = "${topic}测验", en = "$topic Quiz"),
            difficulty = difficulty,
            topic = topic,
            questions = questions,
        )
    }

    // ── Private helpers ──

    private fun projectTextbookContext(project: LearningProject, maxBooks: Int, maxCharsPerBook: Int): String {
        // Indexed chunks are preferred over raw textbooks. maxBooks limits the number of chunks
        // taken, not the number of distinct books.
        return if (project.knowledgeChunks.isNotEmpty()) {
            project.knowledgeChunks.take(maxBooks).joinToString("\n\n", transform = TextbookChunkFormatter(maxCharsPerBook))
        } else {
            project.textbooks.take(maxBooks).joinToString("\n\n", transform = TextbookExcerptFormatter(maxCharsPerBook))
        }
    }

    // Merges the AI grades with local scoring for each question, then computes a weighted score,
    // skill evidence and the summary. Only a missing or unparsable object gives null.
    private fun decodeAiQuizEvaluation(
        raw: String,
        paper: InteractiveQuizPaper,
        answers: List<QuizAttemptAnswer>,
        language: AppLanguage,
    ): QuizAttemptSummary? {
        val extracted = extractJSONObject(raw) ?: return null
        // Only a malformed payload yields null; later failures propagate.
        val obj = try {
            JsonParser.parseString(extracted).asJsonObject
        } catch (e: Throwable) {
            null
        } ?: return null
        // When several answers share a question id, only the last is kept.
        val responseByQuestion = answers.associateBy { it.questionId }
        // Items without an id are all keyed by an empty string. Among duplicate ids, the last item
        // wins.
        val payloadByQuestion = obj.objArray("items").associateBy {
            it.optString("questionId") ?: it.optString("question_id") ?: ""
        }
        val results = paper.questions.map { question ->
            val payload = payloadByQuestion[question.id]
            // Each question is scored locally on its own, as a one-question paper with only its
            // answer or none. This gives the fallbacks for every field the AI leaves out.
            val localResult = InteractiveQuizEvaluator
                .evaluate(
                    paper.copy(questions = listOf(question)),
                    listOfNotNull(responseByQuestion[question.id]),
                    language,
                )
                .results
                .first()
            // The AI correctness is clamped to the range 0 to 1. A result counts as correct at
            // 0.72 or above.
            val correctness = payload?.optDouble("correctness")?.coerceIn(0.0, 1.0)
                ?: localResult.correctness
            // The AI feedback, when present, fills both the feedback and the explanation fields.
            localResult.copy(
                isCorrect = correctness >= 0.72,
                correctness = correctness,
                feedback = payload?.optString("feedback")
                    ?.takeUnless { it.isBlank() }
                    ?: localResult.feedback,
                explanation = payload?.optString("feedback")
                    ?.takeUnless { it.isBlank() }
                    ?: localResult.explanation,
            )
        }
        // Negative weights count as zero. A paper with no positive weights divides by 1.0, so it
        // scores 0 instead of dividing by zero.
        val totalWeight = paper.questions.sumOf { it.scoreWeight.coerceAtLeast(0.0) }
            .takeIf { it > 0.0 } ?: 1.0
        // Example: weights 1 and 2 with correctness 1.0 and 0.5 give 2.0 out of 3.0, which is a
        // score of about 66.7.
        val weightedScore = results.zip(paper.questions).sumOf { (result, question) ->
            result.correctness * question.scoreWeight.coerceAtLeast(0.0)
        }
        val score = ((weightedScore / totalWeight) * 100.0).coerceIn(0.0, 100.0)
        // Reasoning uses the AI value when given, otherwise the correctness. A blank answer lowers
        // confidence to 0.2.
        val evidence = paper.questions.map { question ->
            val result = results.first { it.questionId == question.id }
            val payload = payloadByQuestion[question.id]
            SkillEvidence(
                dimension = question.dimension,
                difficulty = question.difficulty.assessmentDifficulty,
                correctness = result.correctness,
                reasoning = (payload?.optDouble("reasoning") ?: result.correctness)
                    .coerceIn(0.0, 1.0),
                confidence = if (result.userAnswer.isBlank()) 0.2 else 0.68,
                responseSeconds = 60.0,
            )
        }
        // overallScore from the AI is taken as it is and is not clamped. Strengths and gaps keep
        // at most three entries each.
        return QuizAttemptSummary(
            paperId = paper.id,
            correctCount = results.count { it.correctness >= 0.72 },
            totalCount = results.size,
            scorePercent = score,
            results = results,
            evidence = evidence,
            overallScore = obj.optDouble("overallScore") ?: obj.optDouble("overall_score") ?: score,
            strengths = obj.stringArray("strengths").take(3),
            gaps = obj.stringArray("gaps").take(3),
            summary = obj.optString("summary")
                ?: InteractiveQuizEvaluator.evaluate(paper, answers, language).summary,
            difficulty = paper.difficulty,
            topic = paper.topic,
        )
    }

    // Example: a reply of "```json\n{\"a\":1}\n```" becomes {"a":1}. Text around the braces is cut
    // off, from the first { to the last }.
    private fun extractJSONObject(raw: String): String? {
        var s = raw.trim()
        if (s.startsWith("```")) {
            s = Regex("^```json", RegexOption.IGNORE_CASE).replace(s, "")
                .replace("```", "")
                .trim()
        }
        val start = s.indexOf('{')
        val end = s.lastIndexOf('}')
        return if (start >= 0 && end >= start) s.substring(start, end + 1) else null
    }

    // ── JSON helpers ──

    private fun JsonObject.optString(name: String): String? {
        // Trims the string value. A missing key, a JSON null or a value that cannot be read as a
        // string all give null.
        val el = get(name) ?: return null
        if (el.isJsonNull) return null
        return try { el.asString.trim() } catch (e: Throwable) { null }
    }

    // A missing key, a JSON null or a non-numeric value gives null instead of an exception.
    private fun JsonObject.optDouble(name: String): Double? {
        val el = get(name) ?: return null
        if (el.isJsonNull) return null
        return try { el.asDouble } catch (e: Throwable) { null }
    }

    // Non-object entries are skipped, and a missing key or non-array value gives an empty list.
    private fun JsonObject.objArray(name: String): List<JsonObject> {
        val el = get(name) ?: return emptyList()
        if (!el.isJsonArray) return emptyList()
        return el.asJsonArray.mapNotNull { item ->
            if (item.isJsonObject) item.asJsonObject else null
        }
    }

    // Entries that cannot be read as strings, and blank ones, are dropped. Kept entries are
    // trimmed.
    private fun JsonObject.stringArray(name: String): List<String> {
        val el = get(name) ?: return emptyList()
        if (!el.isJsonArray) return emptyList()
        return el.asJsonArray.mapNotNull { item ->
            try { item.asString.trim() } catch (e: Throwable) { null }
        }.filter { it.isNotBlank() }
    }

    // ── Enum helpers ──

    private fun normalizedEnumToken(raw: String?): String {
        // Lowercases the value and strips everything but letters and digits. For example,
        // "Concept-Breakdown" and "concept breakdown" both become conceptbreakdown.
        return (raw ?: "").lowercase().replace(Regex("[^a-z0-9]+"), "")
    }

    // This and the lookups below compare the normalized token against both the enum name and its
    // raw value, so spacing, case and separators do not matter.
    private fun cardFormat(raw: String?): LearningCardFormat? {
        val token = normalizedEnumToken(raw)
        return LearningCardFormat.entries.firstOrNull { item ->
            normalizedEnumToken(item.name) == token || normalizedEnumToken(item.rawValue) == token
        }
    }

    private fun knowledgeType(raw: String?): KnowledgeType? {
        val token = normalizedEnumToken(raw)
        return KnowledgeType.entries.firstOrNull { item ->
            normalizedEnumToken(item.name) == token || normalizedEnumToken(item.rawValue) == token
        }
    }

    private fun cardLayout(raw: String?): CardLayout? {
        val token = normalizedEnumToken(raw)
        return CardLayout.entries.firstOrNull { item ->
            normalizedEnumToken(item.name) == token || normalizedEnumToken(item.rawValue) == token
        }
    }

    private fun sectionType(raw: String?): LearningCardSectionType? {
        val token = normalizedEnumToken(raw)
        return LearningCardSectionType.entries.firstOrNull { item ->
            normalizedEnumToken(item.name) == token || normalizedEnumToken(item.rawValue) == token
        }
    }

    private fun questionKind(raw: String?): InteractiveQuizQuestionKind? {
        val token = normalizedEnumToken(raw)
        return InteractiveQuizQuestionKind.entries.firstOrNull { item ->
            normalizedEnumToken(item.name) == token || normalizedEnumToken(item.rawValue) == token
        }
    }

    private fun skillDimension(raw: String?): SkillDimension? {
        val token = normalizedEnumToken(raw)
        return SkillDimension.entries.firstOrNull { item ->
            normalizedEnumToken(item.name) == token || normalizedEnumToken(item.rawValue) == token
        }
    }

    // Used only when neither the reply nor the caller names a card format. For example, Code maps
    // to CodeWalkthrough and Concept to ConceptBreakdown.
    private fun KnowledgeType.defaultFormat(): LearningCardFormat = when (this) {
        KnowledgeType.Procedure -> LearningCardFormat.Procedure
        KnowledgeType.Timeline -> LearningCardFormat.Timeline
        KnowledgeType.Taxonomy -> LearningCardFormat.Taxonomy
        KnowledgeType.Comparison -> LearningCardFormat.Comparison
        KnowledgeType.Formula -> LearningCardFormat.Formula
        KnowledgeType.Code -> LearningCardFormat.CodeWalkthrough
        KnowledgeType.Vocabulary -> LearningCardFormat.Vocabulary
        KnowledgeType.CaseStudy -> LearningCardFormat.CaseStudy
        KnowledgeType.Troubleshooting -> LearningCardFormat.Troubleshooting
        KnowledgeType.CausalChain -> LearningCardFormat.CausalChain
        KnowledgeType.Proof -> LearningCardFormat.Proof
        KnowledgeType.Concept -> LearningCardFormat.ConceptBreakdown
    }

    // Formats without a dedicated layout, such as Vocabulary or Formula, use StackedSections.
    private fun fallbackLayoutForFormat(format: LearningCardFormat): CardLayout = when (format) {
        LearningCardFormat.Procedure -> CardLayout.FlowSteps
        LearningCardFormat.Timeline -> CardLayout.Timeline
        LearningCardFormat.Taxonomy -> CardLayout.TaxonomyTree
        LearningCardFormat.Comparison -> CardLayout.ComparisonGrid
        LearningCardFormat.CausalChain -> CardLayout.CausalChain
        LearningCardFormat.Proof -> CardLayout.ProofSteps
        LearningCardFormat.MindMap -> CardLayout.MindMap
        else -> CardLayout.StackedSections
    }

    // Turns up to four sections into branches with up to four points each. Points are the content
    // lines with a leading dash or asterisk removed; lines starting with a dollar sign are
    // skipped. For example, "- a\n* b\n$x$" gives a and b.
    private fun fallbackBranchesFromSections(
        sections: List<LearningCardSection>,
        fallbackTitle: String,
    ): List<LearningCardBranch> {
        return sections.take(4).mapNotNull { section ->
            val supports = section.content
                .lineSequence()
                .map { it.trim().removePrefix("-").removePrefix("*").trim() }
                .filter { it.isNotBlank() && !it.startsWith("$", ignoreCase = false) }
                .take(4)
                .toList()
            // A section with a blank title and no points is skipped. A blank title with points
            // borrows the card title.
            if (section.title.isBlank() && supports.isEmpty()) return@mapNotNull null
            LearningCardBranch(title = section.title.ifBlank { fallbackTitle }, points = supports)
        }.ifEmpty { listOf(LearningCardBranch(title = fallbackTitle, points = listOf("Core knowledge should be interpreted in context."))) }
    }
    private fun remoteAiUnavailableMessage(language: AppLanguage): String = language.text(
        "远程 AI 暂时没有连上。我不会用模板假装已经生成；请稍后重试，或先检查账号/余额/网络状态。",
        "Remote AI is not connected right now. I will not pretend with a template; please retry shortly or check account, balance, and network state."
    )

    // Example: an error message of timeout gives "Remote AI call failed: timeout". A null or blank
    // message leaves out the colon part.
    private fun remoteAiFailureEvent(error: Throwable, language: AppLanguage): String {
        val message = error.message?.takeIf { it.isNotBlank() }
        return language.text(
            zh = "远程 AI 调用失败${message?.let { "：$it" }.orEmpty()}",
            en = "Remote AI call failed${message?.let { ": $it" }.orEmpty()}"
        )
    }

    // The transform receives the project with the assistant message already appended.
    internal fun appendAssistant(
        projectId: String,
        content: String,
        transform: (LearningProject) -> LearningProject = { it }
    ) {
        val assistant = ChatMessage(role = ChatRole.Assistant, content = content)
        mutateProject(projectId) { project ->
            transform(project.copy(messages = project.messages + assistant))
        }
    }

    // An unknown project id changes no project, but the state is still normalized and persisted.
    internal fun mutateProject(projectId: String, transform: (LearningProject) -> LearningProject) {
        mutateState { state ->
            val updatedProjects = state.projects.map { project ->
                if (project.id == projectId) transform(project) else project
            }
            state.copy(projects = updatedProjects)
        }
    }

    // Every synchronous edit goes through here. The new value is normalized, published at once,
    // and then written by a separate background job.
    internal fun mutateState(transform: (AppPersistedState) -> AppPersistedState) {
        val updated = normalizeState(transform(_state.value))
        _state.value = updated
        // Each job writes the full state it captured, so the stored value follows whichever write
        // finishes last.
        scope.launch {
            persistState(updated)
        }
    }

    // Stores the whole workspace as one Gson JSON string under a single key, and suspends until
    // the write is done.
    internal suspend fun persistState(value: AppPersistedState) {
        context.meduPreferences.edit { prefs ->
            prefs[Keys.appStateJson] = gson.toJson(value)
        }
    }

    // A null or blank token removes the stored key instead of saving an empty value.
    private suspend fun saveToken(token: String?) {
        context.meduPreferences.edit { prefs ->
            if (!token.isNullOrBlank()) prefs[Keys.accountToken] = token else prefs.remove(Keys.accountToken)
        }
    }

    // Cleans the folders first, so projects can be checked against the surviving folder ids. It
    // also sets schemaVersion 4 on the state and on every project.
    internal fun normalizeState(state: AppPersistedState): AppPersistedState {
        val normalizedFolders = normalizeWorkspaceFolders(state.workspaceFolders)
        val folderIds = normalizedFolders.map { it.id }.toSet()
        val normalizedProjects = state.projects
            .map(::normalizeProject)
            .map { project ->
                if (project.folderId == null || folderIds.contains(project.folderId)) {
                    project
                } else {
                    // A project pointing to a folder that no longer exists moves to the top level
                    // and gets a fresh timestamp.
                    project.copy(folderId = null, updatedAt = System.currentTimeMillis())
                }
            }
        // The stored selection is kept only if that project still exists. Otherwise the first
        // project is selected, or none when the list is empty.
        val selected = state.selectedProjectId
        val selectedFolder = state.selectedFolderId?.takeIf(folderIds::contains)
        if (selected != null && normalizedProjects.any { it.id == selected }) {
            return state.copy(
                schemaVersion = 4,
                selectedProjectId = selected,
                selectedFolderId = selectedFolder,
                workspaceFolders = normalizedFolders,
                projects = normalizedProjects
            )
        }
        return state.copy(
            schemaVersion = 4,
            selectedProjectId = normalizedProjects.firstOrNull()?.id,
            selectedFolderId = selectedFolder,
            workspaceFolders = normalizedFolders,
            projects = normalizedProjects
        )
    }

    private fun normalizeWorkspaceFolders(folders: List<WorkspaceFolder>): List<WorkspaceFolder> {
        // For duplicate ids, the first folder is kept.
        val normalized = folders.distinctBy { it.id }
        val ids = normalized.map { it.id }.toSet()
        val byId = normalized.associateBy { it.id }
        // A parent link is dropped when it points to the folder itself, to an unknown id, or into
        // a cycle.
        return normalized.map { folder ->
            val safeParent = folder.parentId?.takeIf { parentId ->
                parentId != folder.id &&
                    ids.contains(parentId) &&
                    !parentCreatesCycle(byId, ids, folder.id, parentId)
            }
            folder.copy(parentId = safeParent)
        }
    }

    // Walks up from the proposed parent through the original parent links and reports a cycle if
    // it meets an id twice. Example: with A under B and B under A, both checks find a cycle, so
    // both folders lose their parents.
    private fun parentCreatesCycle(
        byId: Map<String, WorkspaceFolder>,
        ids: Set<String>,
        folderId: String,
        parentId: String
    ): Boolean {
        val visited = mutableSetOf(folderId)
        var current: String? = parentId
        while (current != null) {
            if (!visited.add(current)) return true
            current = byId[current]?.parentId?.takeIf(ids::contains)
        }
        return false
    }

    // Knowledge is built from textbooks only when textbooks exist and no chunks are stored yet.
    // Otherwise the project keeps its current sources and chunks.
    private fun normalizeProject(project: LearningProject): LearningProject {
        if (project.textbooks.isEmpty() || project.knowledgeChunks.isNotEmpty()) {
            return project.copy(schemaVersion = 4)
        }
        val index = KnowledgeMemoryEngine.index(project.id, project.textbooks)
        return project.copy(
            schemaVersion = 4,
            knowledgeSources = index.sources,
            knowledgeChunks = index.chunks
        )
    }

    // Patches the raw JSON tree before Gson reads it, because Gson does not apply Kotlin default
    // values and a missing array would otherwise come back as null. Malformed JSON throws, and
    // restoreState treats that as a default state.
    private fun decodePersistedState(rawJson: String): AppPersistedState {
        val root = JsonParser.parseString(rawJson).asJsonObject
        root.ensureArray("workspaceFolders")
        root.ensureArray("projects").forEach { projectElement ->
            if (!projectElement.isJsonObject) return@forEach
            val project = projectElement.asJsonObject
            project.ensureArray("messages")
            project.ensureArray("knowledgeUnits")
            project.ensureArray("snapshots")
            // Cards stored both in the saved list and inside chat messages get their arrays
            // patched the same way.
            project.ensureArray("savedCards").forEach { cardElement ->
                if (cardElement.isJsonObject) {
                    cardElement.asJsonObject.ensureLearningCardArrays()
                }
            }
            project.ensureArray("messages").forEach { messageElement ->
                if (!messageElement.isJsonObject) return@forEach
                val cardElement = messageElement.asJsonObject.get("card")
                if (cardElement?.isJsonObject == true) {
                    cardElement.asJsonObject.ensureLearningCardArrays()
                }
            }
            project.ensureArray("learningPlans")
            project.ensureArray("textbooks")
            project.ensureArray("knowledgeSources")
            project.ensureArray("knowledgeChunks")
            project.ensurePendingQuizCompatibility()
            project.ensureArray("cognitiveNodes")
            project.ensureArray("cognitiveEdges")
            // A map without a handwriting object gets an empty notebook. An existing notebook only
            // gets missing stroke and redo arrays.
            project.ensureArray("cognitiveMaps").forEach { mapElement ->
                if (!mapElement.isJsonObject) return@forEach
                val map = mapElement.asJsonObject
                val handwritingElement = map.get("handwriting")
                if (handwritingElement?.isJsonObject == true) {
                    handwritingElement.asJsonObject.ensureArray("strokes")
                    handwritingElement.asJsonObject.ensureArray("redoStack")
                } else {
                    map.add("handwriting", emptyHandwritingJson())
                }
            }
        }
        // Gson reads the patched tree, not the original string.
        return gson.fromJson(root, AppPersistedState::class.java)
    }

    // Also replaces a value that is present but not an array, such as a JSON null, with a new
    // empty array. The array is returned so callers can iterate over it.
    private fun JsonObject.ensureArray(name: String): JsonArray {
        val current = get(name)
        if (current != null && current.isJsonArray) return current.asJsonArray
        return JsonArray().also { add(name, it) }
    }

    // Cards lacking a schema version are marked as version 2.
    private fun JsonObject.ensureLearningCardArrays() {
        ensureArray("sections")
        ensureArray("branches")
        ensureArray("conceptIDs")
        ensureObject("renderHints")
        if (!has("schemaVersion")) {
            addProperty("schemaVersion", 2)
        }
    }

    // Brings a stored pending quiz up to the current shape. Titles are filled in, enum spellings
    // are mapped through the alias tables, and each question gets an explanation.
    private fun JsonObject.ensurePendingQuizCompatibility() {
        val quiz = get("pendingQuiz")?.takeIf { it.isJsonObject }?.asJsonObject ?: return
        // Example: a quiz with only a topic of Algebra gets Algebra as its project title and title
        // as well. With nothing at all, the project's own title is used, or an empty string.
        val fallbackProjectTitle = quiz.optionalString("projectTitle")
            ?: quiz.optionalString("title")
            ?: quiz.optionalString("topic")
            ?: optionalString("title")
            ?: ""
        quiz.ensureString("projectTitle", fallbackProjectTitle)
        quiz.ensureString("title", fallbackProjectTitle)
        quiz.ensureString("topic", fallbackProjectTitle)
        quiz.normalizeEnum("difficulty", quizDifficultyAliases)
        quiz.ensureArray("questions").forEach { questionElement ->
            if (!questionElement.isJsonObject) return@forEach
            val question = questionElement.asJsonObject
            question.normalizeEnum("kind", quizQuestionKindAliases)
            question.normalizeEnum("dimension", skillDimensionAliases)
            question.normalizeEnum("difficulty", quizDifficultyAliases)
            // An older explanationHint is copied into explanation only when explanation itself is
            // missing or blank.
            val explanation = question.optionalString("explanationHint")
                ?: question.optionalString("explanation")
                ?: ""
            question.ensureString("explanation", explanation)
        }
    }

    // Because optionalString ignores blank and non-primitive values, those values are overwritten
    // by the fallback too.
    private fun JsonObject.ensureString(name: String, fallback: String) {
        if (optionalString(name) == null) {
            addProperty(name, fallback)
        }
    }

    // Returns null for a missing key, a non-primitive value or a blank string. Other values come
    // back trimmed.
    private fun JsonObject.optionalString(name: String): String? {
        val value = get(name)
        if (value == null || !value.isJsonPrimitive) return null
        return value.asString?.trim()?.takeIf { it.isNotEmpty() }
    }

    // Example: "single-choice" becomes single_choice and maps to MultipleChoice, and "TrueFalse"
    // matches through the key with separators removed. Values not in the table are left unchanged.
    private fun JsonObject.normalizeEnum(name: String, aliases: Map<String, String>) {
        val raw = optionalString(name) ?: return
        val key = raw.lowercase().replace("-", "_")
        val canonical = aliases[key] ?: aliases[key.replace("_", "")]
        if (canonical != null) {
            addProperty(name, canonical)
        }
    }

    // The three kinds of card request. Each decides the prompt text, the source mode and the
    // source seed in requestAiLearningCard.
    internal sealed class LearningCardRequest {
        data class Detail(val fragment: String) : LearningCardRequest()
        data class Material(val topic: String, val sourceText: String) : LearningCardRequest()
        data class Relationship(
            val source: String,
            val target: String,
            val mapKind: KnowledgeMapKind
        ) : LearningCardRequest()
    }

    // A missing or non-object value is replaced by a new empty object, which is returned.
    private fun JsonObject.ensureObject(name: String): JsonObject {
        val child = get(name)
        if (child != null && child.isJsonObject) {
            return child.asJsonObject
        }
        return JsonObject().also { add(name, it) }
    }

    private fun emptyHandwritingJson(): JsonObject = JsonObject().apply {
        add("strokes", JsonArray())
        add("redoStack", JsonArray())
    }

    // Follows parentId links, not childIds, over all nodes of every map. Example: if B's parent is
    // A and C's parent is B, the descendants of A are B and C; the node itself is not included.
    private fun descendantIds(nodes: List<CognitiveNode>, nodeId: String): Set<String> {
        val children = nodes.filter { it.parentId == nodeId }
        return children.flatMap { descendantIds(nodes, it.id) + it.id }.toSet()
    }

    // Wraps a chunk as a search result with score 0. The source is null when no source has the
    // chunk's sourceId.
    internal fun LearningProject.memoryResult(chunkId: String): KnowledgeMemorySearchResult? {
        val chunk = knowledgeChunks.firstOrNull { it.id == chunkId } ?: return null
        val source = knowledgeSources.firstOrNull { it.id == chunk.sourceId }
        return KnowledgeMemorySearchResult(
            chunk = chunk,
            source = source,
            score = 0.0
        )
    }

    // Builds a local review naming the strongest and weakest profile dimensions, or a placeholder
    // when there are none, plus a line about indexed sources.
    internal fun LearningProject.localEvaluation(language: AppLanguage): String {
        val ability = profile.dimensions.minByOrNull { it.score }
        val strength = profile.dimensions.maxByOrNull { it.score }
        val source = if (knowledgeSources.isNotEmpty()) {
            language.text(
                "已索引 ${knowledgeSources.size} 个来源、${knowledgeChunks.size} 个片段，后续回答会优先检索这些资料。",
                "Indexed ${knowledgeSources.size} sources and ${knowledgeChunks.size} chunks; future replies will search these sources first."
            )
        } else {
            language.text(
                "当前还没有资料记忆，建议先导入教材或课堂材料。",
                "No source memory yet; import textbook or class material next."
            )
        }
        return language.text(
            "当前总分约 ${profile.overallScore.toInt()}/100，优势在${strength?.dimension?.localized(language) ?: "待观察"}，最需要补的是${ability?.dimension?.localized(language) ?: "待观察"}。$source 下一步建议：先围绕一个薄弱点做 5 分钟练习，再把错误生成卡片或图谱。",
            "Current overall is about ${profile.overallScore.toInt()}/100. Strength: ${strength?.dimension?.localized(language) ?: "unknown"}; priority: ${ability?.dimension?.localized(language) ?: "unknown"}. $source Next: practice one weak point for five minutes, then turn mistakes into a card or map."
        )
    }

    // A card with the same id is replaced in place. Otherwise the card is added at the front.
    internal fun List<LearningCard>.withCardIfMissing(card: LearningCard): List<LearningCard> {
        return if (any { it.id == card.id }) {
            map { if (it.id == card.id) card else it }
        } else {
            listOf(card) + this
        }
    }

    // Example: "Café au lait" is lowercased, its accent is split off by NFD and removed, and the
    // spaces become dashes, giving cafe-au-lait. Results shorter than two characters give null and
    // are cut to 80 characters.
    internal fun String.normalizedProjectConceptId(): String? {
        val trimmed = trim()
        if (trimmed.length < 2) return null
        val normalized = trimmed
            .lowercase(Locale.ROOT)
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^\\p{L}\\p{N}]+"), "-")
            .trim('-')
            .take(80)
        return normalized.takeIf { it.length >= 2 }
    }

    // Each map kind gets one relation for edges created by addNode and moveNode. For example,
    // Causal maps get Causes.
    internal fun KnowledgeMapKind.defaultRelation(): EdgeRelationType {
        return when (this) {
            KnowledgeMapKind.Tree -> EdgeRelationType.PartOf
            KnowledgeMapKind.Timeline -> EdgeRelationType.Before
            KnowledgeMapKind.Flow -> EdgeRelationType.LeadsTo
            KnowledgeMapKind.Comparison -> EdgeRelationType.ContrastsWith
            KnowledgeMapKind.Causal -> EdgeRelationType.Causes
        }
    }
}
