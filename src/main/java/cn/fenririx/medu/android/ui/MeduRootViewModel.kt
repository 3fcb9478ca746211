/*
 * Connects the UI to MeduRepository. Three repository flows become StateFlows that stay active
 * while the UI collects them. Repository events become one nullable toast value that the UI clears
 * after showing it, and a local auth dialog state machine handles login and registration. Most
 * actions pass straight through to the repository. The backup, speech, auth, logout and wallet
 * actions run as coroutines in viewModelScope and send failures to the toast or to the dialog
 * error. Login and registration take two steps: credentials return a pending challenge, then the
 * entered code is verified against that challenge's challengeId.
 */
package cn.fenririx.medu.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.fenririx.medu.android.data.AccountRuntimeState
import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.AppPersistedState
import cn.fenririx.medu.android.data.BackupRuntimeState
import cn.fenririx.medu.android.data.HandwritingNotebook
import cn.fenririx.medu.android.data.KnowledgeMapKind
import cn.fenririx.medu.android.data.LearningCard
import cn.fenririx.medu.android.data.LearningCardFormat
import cn.fenririx.medu.android.data.LearningCardSection
import cn.fenririx.medu.android.data.MeduRepository
import cn.fenririx.medu.android.data.ProjectSpeechLanguage
import cn.fenririx.medu.android.data.ProjectTeacherTone
import cn.fenririx.medu.android.data.ProjectTextbook
import cn.fenririx.medu.android.data.QuizAttemptAnswer
import cn.fenririx.medu.android.data.QuizDifficulty
import cn.fenririx.medu.android.data.TeachingStyle

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MeduRootViewModel(private val repository: MeduRepository) : ViewModel() {
    /**
     * WhileSubscribed(5_000) keeps collecting upstream for five seconds after the last collector
     * leaves, so a short gap such as a configuration change does not restart it; before the first
     * emission, readers see the default AppPersistedState().
     */
    val appState = repository.state
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppPersistedState())

    val accountState = repository.account
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AccountRuntimeState())

    val backupState = repository.backup
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), BackupRuntimeState())

    /**
     * The dialog state exists only in this ViewModel, not in the repository; dismissAuth resets it
     * to the defaults.
     */
    private val _authDialog = MutableStateFlow(AuthDialogState())
    val authDialog: StateFlow<AuthDialogState> = _authDialog.asStateFlow()

    /**
     * Holds only the newest message, so an event that arrives before consumeToast overwrites one
     * that was not yet shown.
     */
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    init {
        viewModelScope.launch {
            // Each event replaces the toast value; StateFlow skips values equal to its current
            // one, so the same message twice without consumeToast in between is emitted once.
            repository.events.collectLatest { _toast.value = it }
        }
    }

    /**
     * The UI calls this after showing a toast, which lets an identical later message be emitted
     * again.
     */
    fun consumeToast() { _toast.value = null }
    /**
     * From here on, most methods pass their arguments through unchanged and return what the
     * repository returns; the defaults only fill in omitted arguments.
     */
    fun createProject(
        title: String,
        selfAssessment: String,
        tone: ProjectTeacherTone,
        textbooks: List<ProjectTextbook> = emptyList()
    ) = repository.createProject(title, selfAssessment, tone, textbooks)
    fun selectProject(projectId: String) = repository.selectProject(projectId)
    /**
     * A textbooks value of null is forwarded as is, while createProject defaults to an empty list
     * instead.
     */
    fun updateProject(
        projectId: String,
        title: String,
        goal: String,
        tone: ProjectTeacherTone,
        textbooks: List<ProjectTextbook>? = null
    ) = repository.updateProject(projectId, title, goal, tone, textbooks)
    fun deleteProject(projectId: String) = repository.deleteProject(projectId)
    fun sendMessage(
        projectId: String,
        text: String,
        imageBase64: String? = null,
        audioBase64: String? = null,
        audioFormat: String? = null,
        audioDurationMillis: Long? = null
    ) = repository.sendMessage(projectId, text, imageBase64, audioBase64, audioFormat, audioDurationMillis)
    fun generateCard(projectId: String, topic: String, sourceText: String) = repository.generateCard(projectId, topic, sourceText)
    /**
     * Unlike most of its neighbours, this declares its return type: a LearningCard handed back
     * directly, with no coroutine involved.
     */
    fun explorationCard(text: String, projectId: String?): LearningCard = repository.explorationCard(text, projectId)
    fun deleteCard(projectId: String, cardId: String) = repository.deleteCard(projectId, cardId)
    fun updateCard(
        projectId: String,
        card: LearningCard,
        title: String,
        summary: String,
        sections: List<LearningCardSection>
    ) = repository.updateCard(projectId, card, title, summary, sections)
    fun regenerateCardVariant(projectId: String, card: LearningCard, format: LearningCardFormat) =
        repository.regenerateCardVariant(projectId, card, format)
    /**
     * By default the dragged card goes before the target; placeAfterTarget = true puts it after.
     */
    fun reorderSavedCard(
        projectId: String,
        draggedCardId: String,
        targetCardId: String,
        placeAfterTarget: Boolean = false
    ) = repository.reorderSavedCard(projectId, draggedCardId, targetCardId, placeAfterTarget)
    fun createMap(projectId: String, title: String, kind: KnowledgeMapKind) = repository.createMap(projectId, title, kind)
    fun renameMap(projectId: String, mapId: String, title: String, kind: KnowledgeMapKind) = repository.renameMap(projectId, mapId, title, kind)
    fun deleteMap(projectId: String, mapId: String) = repository.deleteMap(projectId, mapId)
    /**
     * When omitted, summary is sent as an empty string and timelineDateLabel as null.
     */
    fun addNode(
        projectId: String,
        mapId: String,
        parentId: String?,
        title: String,
        summary: String = "",
        timelineDateLabel: String? = null
    ) =
        repository.addNode(projectId, mapId, parentId, title, summary, timelineDateLabel)
    fun updateNode(
        projectId: String,
        mapId: String,
        nodeId: String,
        title: String,
        summary: String,
        timelineDateLabel: String? = null
    ) =
        repository.updateNode(projectId, mapId, nodeId, title, summary, timelineDateLabel)
    fun moveNode(projectId: String, mapId: String, nodeId: String, newParentId: String?) = repository.moveNode(projectId, mapId, nodeId, newParentId)
    fun reorderChildNodes(projectId: String, mapId: String, parentNodeId: String, childNodeIds: List<String>) =
        repository.reorderChildNodes(projectId, mapId, parentNodeId, childNodeIds)
    fun autoArrangeMap(projectId: String, mapId: String) = repository.autoArrangeMap(projectId, mapId)
    fun resetMapLayout(projectId: String, mapId: String) = repository.resetMapLayout(projectId, mapId)
    fun updateNodeCanvasPosition(projectId: String, mapId: String, nodeId: String, x: Float, y: Float) =
        repository.updateNodeCanvasPosition(projectId, mapId, nodeId, x, y)
    /**
     * This takes no mapId, unlike the other node operations here.
     */
    fun deleteNode(projectId: String, nodeId: String) = repository.deleteNode(projectId, nodeId)
    fun addCardToMap(projectId: String, mapId: String, card: LearningCard, parentId: String?) = repository.addCardToMap(projectId, mapId, card, parentId)
    fun generateCognitiveNodeCard(projectId: String, mapId: String, nodeId: String) =
        repository.generateCognitiveNodeCard(projectId, mapId, nodeId)
    fun generateCognitiveEdgeCard(projectId: String, mapId: String, edgeId: String) =
        repository.generateCognitiveEdgeCard(projectId, mapId, edgeId)
    fun saveKnowledgeMemoryCard(projectId: String, chunkId: String) = repository.saveKnowledgeMemoryCard(projectId, chunkId)
    fun generateKnowledgeMemoryMap(projectId: String, chunkId: String) = repository.generateKnowledgeMemoryMap(projectId, chunkId)
    fun generateMapFromCard(projectId: String, card: LearningCard) = repository.generateMapFromCard(projectId, card)
    fun refreshProjectEvaluation(projectId: String) = repository.refreshProjectEvaluation(projectId)
    fun selectFolder(folderId: String?) = repository.selectFolder(folderId)
    fun createFolder(name: String) = repository.createFolder(name)
    fun renameFolder(folderId: String, name: String) = repository.renameFolder(folderId, name)
    fun deleteFolder(folderId: String) = repository.deleteFolder(folderId)
    fun moveProjectToFolder(projectId: String, folderId: String?) = repository.moveProjectToFolder(projectId, folderId)
    fun moveProjectToParent(projectId: String) = repository.moveProjectToParent(projectId)
    fun moveFolderToParent(folderId: String) = repository.moveFolderToParent(folderId)
    fun moveFolderToFolder(folderId: String, parentFolderId: String?) = repository.moveFolderToFolder(folderId, parentFolderId)
    fun reorderProject(projectId: String, targetProjectId: String, placeAfterTarget: Boolean = false) =
        repository.reorderProject(projectId, targetProjectId, placeAfterTarget)
    fun reorderFolder(folderId: String, targetFolderId: String, placeAfterTarget: Boolean = false) =
        repository.reorderFolder(folderId, targetFolderId, placeAfterTarget)
    /**
     * The call runs in viewModelScope; on failure the exception message becomes the toast, and an
     * exception with no message sets the toast to null.
     */
    fun saveLocalBackup() { viewModelScope.launch { runCatching { repository.saveLocalBackup() }.onFailure { _toast.value = it.message } } }
    fun refreshLocalBackupStatus() = repository.refreshLocalBackupStatus()
    /**
     * The repository result of null means no local backup was found, and a fixed message is shown;
     * a non-null result gives no toast.
     */
    fun restoreLatestLocalBackup() {
        viewModelScope.launch {
            runCatching { repository.restoreLatestLocalBackup() }
                .onSuccess { if (it == null) _toast.value = "还没有可恢复的本地备份" }
                .onFailure { _toast.value = it.message }
        }
    }
    /**
     * onResult runs exactly once: with the JSON on success, or with null after the error message
     * has been put in the toast.
     */
    fun exportBackupJson(onResult: (String?) -> Unit) {
        viewModelScope.launch {
            runCatching { repository.exportBackupJson() }
                .onSuccess(onResult)
                .onFailure {
                    _toast.value = it.message
                    onResult(null)
                }
        }
    }
    /**
     * Success is silent; only a failure reaches the toast.
     */
    fun restoreBackupJson(json: String) { viewModelScope.launch { runCatching { repository.restoreBackupJson(json) }.onFailure { _toast.value = it.message } } }
    /**
     * An omitted difficulty is Medium and an omitted topic is an empty string.
     */
    fun startQuiz(projectId: String, difficulty: QuizDifficulty = QuizDifficulty.Medium, topic: String = "") =
        repository.startQuiz(projectId, difficulty, topic)
    fun submitQuiz(projectId: String, answers: List<QuizAttemptAnswer>) = repository.submitQuiz(projectId, answers)
    fun updateMapHandwriting(projectId: String, mapId: String, notebook: HandwritingNotebook) =
        repository.updateMapHandwriting(projectId, mapId, notebook)
    /**
     * Follows the same pattern as exportBackupJson: onResult gets the synthesized bytes, or null
     * once the failure has been sent to the toast.
     */
    fun synthesizeSpeech(text: String, speechLanguage: ProjectSpeechLanguage, onResult: (ByteArray?) -> Unit) {
        viewModelScope.launch {
            runCatching { repository.synthesizeSpeech(text, speechLanguage) }
                .onSuccess(onResult)
                .onFailure {
                    _toast.value = it.message
                    onResult(null)
                }
        }
    }
    fun setLanguage(language: AppLanguage) = repository.setLanguage(language)
    fun setTeachingStyle(style: TeachingStyle) = repository.setTeachingStyle(style)

    /**
     * Replaces the whole dialog state, so any fields, challenge or error from an earlier session
     * are cleared.
     */
    fun openLogin(register: Boolean = false) { _authDialog.value = AuthDialogState(open = true, registerMode = register) }
    fun dismissAuth() { _authDialog.value = AuthDialogState() }
    /**
     * Each parameter defaults to its current value, so a caller passes only the fields it changes;
     * any edit clears the shown error.
     */
    fun updateAuth(email: String = _authDialog.value.email, password: String = _authDialog.value.password, nickname: String = _authDialog.value.nickname, code: String = _authDialog.value.code) {
        _authDialog.value = _authDialog.value.copy(email = email, password = password, nickname = nickname, code = code, error = null)
    }
    /**
     * A challenge belongs to a single flow, so switching between login and register drops it and
     * the entered code.
     */
    fun toggleAuthMode() { _authDialog.value = _authDialog.value.copy(registerMode = !_authDialog.value.registerMode, pendingChallenge = null, code = "", error = null, notice = null) }
    /**
     * Returns to the credentials step but keeps email, password and nickname.
     */
    fun backAuthToCredentials() { _authDialog.value = _authDialog.value.copy(pendingChallenge = null, code = "", error = null, notice = null) }
    /**
     * The state is captured before launch, and every later write is a copy of that snapshot, so
     * fields edited while busy are replaced. The code is resent by starting the flow again with
     * the stored credentials, and the new challenge replaces the old one.
     */
    fun resendAuthCode() {
        val current = _authDialog.value
        viewModelScope.launch {
            // busy is set inside the coroutine before the repository call is made.
            _authDialog.value = current.copy(busy = true, error = null, notice = null)
            runCatching {
                if (current.registerMode) {
                    // A blank nickname is sent as null.
                    repository.startRegister(current.email, current.password, current.nickname.ifBlank { null })
                } else {
                    repository.startLogin(current.email, current.password)
                }
            }.onSuccess {
                _authDialog.value = current.copy(busy = false, pendingChallenge = it, code = "", notice = "code_resent")
            }.onFailure {
                // If the exception has no message, the fixed fallback text is used; the old
                // pendingChallenge in the snapshot is kept.
                _authDialog.value = current.copy(busy = false, error = it.message ?: "提交失败")
            }
        }
    }
    /**
     * A state with no challenge starts the chosen flow and moves to the code step; a state with a
     * pendingChallenge verifies the entered code.
     */
    fun submitAuth() {
        val current = _authDialog.value
        viewModelScope.launch {
            _authDialog.value = current.copy(busy = true, error = null, notice = null)
            runCatching {
                if (current.pendingChallenge != null) {
                    if (current.registerMode) {
                        // Verification uses the challengeId from the snapshot, not from any newer
                        // dialog state.
                        repository.verifyRegister(current.pendingChallenge.challengeId, current.code)
                    } else {
                        repository.verifyLogin(current.pendingChallenge.challengeId, current.code)
                    }
                    // On success the whole dialog resets to the defaults, which also clears busy.
                    dismissAuth()
                } else if (current.registerMode) {
                    val challenge = repository.startRegister(current.email, current.password, current.nickname.ifBlank { null })
                    // The new challenge moves the dialog to the code step; notice holds the key
                    // code_sent, not display text.
                    _authDialog.value = current.copy(busy = false, pendingChallenge = challenge, code = "", notice = "code_sent")
                } else {
                    val challenge = repository.startLogin(current.email, current.password)
                    _authDialog.value = current.copy(busy = false, pendingChallenge = challenge, code = "", notice = "code_sent")
                }
            }.onFailure {
                // Any failure in either step clears busy and shows the message or the fallback;
                // pendingChallenge keeps its snapshot value, so a failed verify stays on the code
                // step.
                _authDialog.value = current.copy(busy = false, error = it.message ?: "提交失败")
            }
        }
    }
    /**
     * The logout outcome itself is not reported; only a failure reaches the toast.
     */
    fun logoutToGuest() { viewModelScope.launch { runCatching { repository.logoutToGuest() }.onFailure { _toast.value = it.message } } }
    /**
     * Same handling as logoutToGuest: only a failure is shown, as a toast.
     */
    fun refreshWallet() { viewModelScope.launch { runCatching { repository.refreshWallet() }.onFailure { _toast.value = it.message } } }
}
