package cn.fenririx.medu.android.data

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MeduRepository(
    context: Context,
    private val api: MeduApi = MeduApi(),
    initialState: AppPersistedState? = null,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * The application context is kept, not the passed one, so a repository that outlives an
     * Activity does not hold that Activity in memory.
     */
    private val context = context.applicationContext

    /**
     * SupervisorJob keeps one failed card or evaluation coroutine from cancelling the scope and
     * its other running jobs.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private val _state = MutableStateFlow(normalizeState(initialState ?: AppPersistedState()))
    private val _account = MutableStateFlow(AccountRuntimeState())
    private val _backup = MutableStateFlow(BackupRuntimeState())
    /**
     * With 4 extra buffer slots, tryEmit succeeds while a collector is behind; once they are full,
     * tryEmit returns false and that message is dropped.
     */
    internal val _events = MutableSharedFlow<String>(extraBufferCapacity = 4)

    val state: StateFlow<AppPersistedState> = _state

    fun generateCognitiveNodeCard(
        projectId: String,
        mapId: String,
        nodeId: String,
    ) {
        // Language, project and node are read before launch, so the coroutine works on this
        // snapshot even if the state changes meanwhile.
        val language = _state.value.settings.appLanguage
        val project = _state.value.projects.firstOrNull { it.id == projectId }
        val node = project
            ?.cognitiveNodes
            ?.firstOrNull { it.id == nodeId && it.mapId == mapId }
        scope.launch {
            // The guard is given the nullable project and node values; missing ones are dropped
            // only after it.
            if (!project.generatesCognitiveWorkCard("MapNode", node?.id, node?.status)) return@launch
            val activeProject = project ?: return@launch
            val activeNode = node ?: return@launch
            val docKey = "MapNode:${activeNode.id}"
            val sourceHash = stableCognitiveWorkCardSourceHash(
                language = language,
                project = activeProject,
                mapId = mapId,
                targetStableId = activeNode.id,
                targetKind = "MapNode",
                availableRoles = cognitiveWorkCardAvailableRolesSnapshotDescriptor(
                    project = activeProject,
                    node = activeNode,
                ),
            )
            // Nothing is generated when the stored entry already has this source hash. markFailure
            // also writes this hash, so a failed card with unchanged inputs can also stop here.
            if (cognitiveWorkCardEntry(activeProject, docKey)?.sourceHash == sourceHash) return@launch
            // Stop when the loading mark is not applied, so no request is sent for this card.
            if (!markCognitiveWorkCardLoading(
                    projectId = projectId,
                    stableId = activeNode.id,
                    kind = "MapNode",
                    docKey = docKey,
                    mapId = mapId,
                    sourceHash = sourceHash,
                )
            ) return@launch
            // Entries are matched by stableId and kind, not by docKey, so every entry for this
            // node is marked failed and moved to this mapId. The retry reason is read from the
            // entry before it is overwritten, and the retry delay follows from that reason.
            fun markFailure(message: String) {
                mutateProject(projectId) { current ->
                    current.updateCognitiveWorkCardRegistryIfChanged { registry ->
                        registry.copy(
                            docs = registry.docs.map { entry ->
                                if (entry.stableId != activeNode.id || entry.kind != "MapNode") {
                                    entry
                                } else {
                                    val retryReason = cognitiveWorkCardRetryReason(entry)
                                    entry.copy(
                                        status = cognitiveWorkCardFailedStatusRaw(
                                            taskLedger = registry.taskLedger,
                                            docKey = docKey,
                                            sourceHash = sourceHash,
                                        ),
                                        mapId = mapId,
                                        sourceHash = sourceHash,
                                        lastGeneratedAtUtc = System.currentTimeMillis(),
                                        updatedAtUtc = System.currentTimeMillis(),
                                        errorMessage = message,
                                        errorHttpStatusCode = null,
                                        retryAfterSeconds = cognitiveWorkCardNextRetryAfterSeconds(retryReason),
                                        retryReason = retryReason,
                                    )
                                }
                            },
                        )
                    }
                }
            }
            // The account check runs before the session lookup; both failures record the same
            // bind-token message.
            if (!hasConfiguredAiAccount()) {
                markFailure("请先绑定 AI 助教 token。")
                return@launch
            }
            // The session is read on the IO dispatcher; a null session fails the card instead of
            // sending a request without a token.
            val session = withContext(ioDispatcher) { currentSession() }
            if (session == null) {
                markFailure("请先绑定 AI 助教 token。")
                return@launch
            }
            try {
                val card = api.generateCognitiveNodeCard(
                    token = session.token,
                    request = CognitiveNodeCardRequest(
                        source = MapNodeCardTarget(
                            title = activeNode.title,
                            content = activeNode.content,
                            tags = activeNode.tags,
                            sourceSnippet = activeNode.quickNotes.joinToString(" "),
                        ),
                        language = language.name.lowercase(),
                        availableRoles = cognitiveWorkCardAvailableRolesSnapshotDescriptor(
                            project = activeProject,
                            node = activeNode,
                        ),
                        projectId = activeProject.id,
                        mapId = mapId,
                        targetId = activeNode.id,
                        targetKind = "MapNode",
                    ),
                )
                applyCognitiveWorkCardSuccess(
                    projectId = projectId,
                    stableId = activeNode.id,
                    kind = "MapNode",
                    docKey = docKey,
                    mapId = mapId,
                    sourceHash = sourceHash,
                    markdown = card.markdown,
                    summaryData = buildMapNodeCardSummaryAndData(activeNode.title, card, language),
                    language = language,
                )
            } catch (error: MeduApiException) {
                // The catch order matters: API errors get a server-derived message, IOException a
                // network message, and any other Throwable a generic one.
                markFailure(cognitiveCardErrorMessage(error, language, "地图节点卡"))
            } catch (_: IOException) {
                markFailure(if (language == AppLanguage.ZH) "地图节点卡网络连接失败" else "Map node card network connection failed")
            } catch (_: Throwable) {
                markFailure(if (language == AppLanguage.ZH) "地图节点卡生成失败" else "Map node card generation failed")
            }
        }
    }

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
        // Endpoint nodes come from the same snapshot; a missing endpoint stays null and is sent as
        // an empty title.
        val source = if (project != null && edge != null) project.cognitiveNodes.firstOrNull { it.id == edge.sourceId } else null
        val target = if (project != null && edge != null) project.cognitiveNodes.firstOrNull { it.id == edge.targetId } else null
        scope.launch {
            if (!project.generatesCognitiveWorkCard("MapRelation", edge?.id, edge?.status)) return@launch
            val activeProject = project ?: return@launch
            val activeEdge = edge ?: return@launch
            // Relation keys come from naturalMapCardKey with project, map, kind and id, while node
            // keys use the "MapNode:" prefix form.
            val docKey = naturalMapCardKey(projectId = activeProject.id, mapId = mapId, kind = "MapRelation", stableId = activeEdge.id)
            // This hash takes no availableRoles, unlike the node card hash, so role changes alone
            // do not make the relation card count as changed.
            val sourceHash = stableCognitiveWorkCardSourceHash(
                language = language,
                project = activeProject,
                mapId = mapId,
                targetStableId = activeEdge.id,
                targetKind = "MapRelation",
            )
            if (cognitiveWorkCardEntry(activeProject, docKey)?.sourceHash == sourceHash) return@launch
            if (!markCognitiveWorkCardLoading(
                    projectId = projectId,
                    stableId = activeEdge.id,
                    kind = "MapRelation",
                    docKey = docKey,
                    mapId = mapId,
                    sourceHash = sourceHash,
                )
            ) return@launch
            fun markFailure(message: String) {
                mutateProject(projectId) { current ->
                    current.updateCognitiveWorkCardRegistryIfChanged { registry ->
                        registry.copy(
                            docs = registry.docs.map { entry ->
                                if (entry.stableId != activeEdge.id || entry.kind != "MapRelation") {
                                    entry
                                } else {
                                    val retryReason = cognitiveWorkCardRetryReason(entry)
                                    entry.copy(
                                        status = cognitiveWorkCardFailedStatusRaw(
                                            taskLedger = registry.taskLedger,
                                            docKey = docKey,
                                            sourceHash = sourceHash,
                                        ),
                                        mapId = mapId,
                                        sourceHash = sourceHash,
                                        lastGeneratedAtUtc = System.currentTimeMillis(),
                                        updatedAtUtc = System.currentTimeMillis(),
                                        errorMessage = message,
                                        errorHttpStatusCode = null,
                                        retryAfterSeconds = cognitiveWorkCardNextRetryAfterSeconds(retryReason),
                                        retryReason = retryReason,
                                    )
                                }
                            },
                        )
                    }
                }
            }
            if (!hasConfiguredAiAccount()) {
                markFailure("请先绑定 AI 助教 token。")
                return@launch
            }
            val session = withContext(ioDispatcher) { currentSession() }
            if (session == null) {
                markFailure("请先绑定 AI 助教 token。")
                return@launch
            }
            try {
                val card = api.generateCognitiveEdgeCard(
                    token = session.token,
                    request = CognitiveNodeCardRequest(
                        source = MapRelationCardTarget(
                            fromTitle = source?.title.orEmpty(),
                            toTitle = target?.title.orEmpty(),
                            summary = activeEdge.summary,
                            relationType = activeEdge.label,
                        ),
                        language = language.name.lowercase(),
                        availableRoles = cognitiveWorkCardAvailableRolesSnapshotDescriptor(
                            project = activeProject,
                            node = activeEdge,
                            sourceNode = source,
                            targetNode = target,
                        ),
                        projectId = activeProject.id,
                        mapId = mapId,
                        targetId = activeEdge.id,
                        targetKind = "MapRelation",
                    ),
                )
                applyCognitiveWorkCardSuccess(
                    projectId = projectId,
                    stableId = activeEdge.id,
                    kind = "MapRelation",
                    docKey = docKey,
                    mapId = mapId,
                    sourceHash = sourceHash,
                    markdown = card.markdown,
                    summaryData = buildMapRelationCardSummaryAndData(
                        sourceTitle = source?.title,
                        targetTitle = target?.title,
                        card = card,
                        language = language,
                    ),
                    language = language,
                )
            } catch (error: MeduApiException) {
                markFailure(cognitiveCardErrorMessage(error, language, "地图关系卡"))
            } catch (_: IOException) {
                markFailure(if (language == AppLanguage.ZH) "地图关系卡网络连接失败" else "Map relation card network connection failed")
            } catch (_: Throwable) {
                markFailure(if (language == AppLanguage.ZH) "地图关系卡生成失败" else "Map relation card generation failed")
            }
        }
    }

    fun updateMapHandwriting(
        projectId: String,
        mapId: String,
        notebook: HandwritingNotebook,
    ) {
        mutateProject(projectId, updateMapHandwritingTransform(mapId, notebook))
    }

    fun refreshProjectEvaluation(projectId: String) {
        val language = _state.value.settings.appLanguage
        val project = _state.value.projects.firstOrNull { it.id == projectId }

        scope.launch {
            // The project snapshot may be null here; the block receives it as it is, together with
            // projectId.
            refreshProjectEvaluationBlock(project, this@MeduRepository, projectId, language)
        }
    }

    fun selectFolder(folderId: String?) {
        mutateState(selectFolderTransform(folderId))
    }

    fun createFolder(name: String) {
        mutateState(createFolderTransform(name))
    }

    fun renameFolder(folderId: String, name: String) {
        mutateState(renameFolderTransform(folderId, name))
    }

    fun deleteFolder(folderId: String) {
        mutateState(deleteFolderTransform(folderId))
    }

    fun moveProjectToFolder(projectId: String, folderId: String?) {
        mutateState(moveProjectToFolderTransform(projectId, folderId))
    }

    fun moveProjectToParent(projectId: String) {
        mutateState(moveProjectToParentTransform(projectId))
    }

    fun moveFolderToParent(folderId: String) {
        mutateState(moveFolderToParentTransform(folderId))
    }

    fun moveFolderToFolder(folderId: String, parentFolderId: String?) {
        mutateState(moveFolderToFolderTransform(folderId, parentFolderId))
    }

    fun reorderProject(projectId: String, targetProjectId: String, placeAfterTarget: Boolean = false) {
        mutateState(reorderProjectTransform(projectId, targetProjectId, placeAfterTarget))
    }

    fun reorderFolder(folderId: String, targetFolderId: String, placeAfterTarget: Boolean = false) {
        mutateState(reorderFolderTransform(folderId, targetFolderId, placeAfterTarget))
    }

    suspend fun saveLocalBackup(): File = withContext(ioDispatcher) {
        // The directory is created before either file is written.
        val directory = localBackupDirectory()
        directory.mkdirs()
        val json = exportBackupJson()
        val syncFile = syncBackupFile()
        // The same JSON goes to the rolling sync file, which is overwritten each time, and to a
        // new timestamped copy. The sync file is returned.
        syncFile.writeText(json, Charsets.UTF_8)
        File(directory, "medu-backup-${System.currentTimeMillis()}.json").writeText(json, Charsets.UTF_8)
        // Status is refreshed after both writes, so count and latest name include them.
        refreshLocalBackupStatus()
        _events.tryEmit("已保存本地备份：${syncFile.name}")
        syncFile
    }

    suspend fun restoreLatestLocalBackup(): File? = withContext(ioDispatcher) {
        // Status is refreshed before a file is picked, so the UI reflects what is on disk even
        // when nothing is found and null is returned.
        refreshLocalBackupStatus()
        val latest = latestLocalBackupFile() ?: return@withContext null
        // Decoding and normalizing come before the snapshot and apply, so a malformed file throws
        // before state changes or a recovery file is written.
        val decoded = WorkspaceBackupEngine.decode(latest.readText(Charsets.UTF_8))
        val restored = normalizeState(decoded.state)
        // The recovery snapshot is written before the state is replaced, so it holds the
        // pre-restore workspace.
        val recovery = preserveRestoreRecoveryBackup()
        applyRestoredState(restored)
        refreshLocalBackupStatus()
        _events.tryEmit("已恢复本地备份：${latest.name}，恢复前快照：${recovery.name}")
        latest
    }

    suspend fun exportBackupJson(): String = withContext(ioDispatcher) {
        WorkspaceBackupEngine.encode(_state.value)
    }

    suspend fun restoreBackupJson(json: String): Boolean = withContext(ioDispatcher) {
        // Any Exception, including one from decoding, the snapshot write or persisting, is
        // reported as false rather than thrown.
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

    fun localBackupFiles(): List<File> {
        // listFiles returns null for a missing directory, which becomes an empty list. Results are
        // newest first by modification time and include the sync file and restore snapshots.
        return localBackupDirectory()
            .listFiles { file -> file.isFile && file.extension == "json" }
            ?.sortedByDescending { it.lastModified() }
            .orEmpty()
    }

    // The rolling sync backup takes precedence over the timestamped ones.
    fun latestLocalBackupFile(): File? {
        val sync = syncBackupFile().takeIf { it.isFile }
        // Without a sync file, the fallback is the newest .json of any kind, which can be a
        // restore snapshot.
        return sync ?: localBackupFiles().firstOrNull()
    }

    fun refreshLocalBackupStatus() {
        val files = localBackupFiles()
        val latest = latestLocalBackupFile()
        _backup.value = BackupRuntimeState(
            localBackupCount = files.size,
            latestLocalBackupName = latest?.name,
            latestLocalBackupAt = latest?.lastModified(),
        )
    }

    private fun localBackupDirectory(): File = File(context.filesDir, "medu-backups")

    private fun syncBackupFile(): File = File(localBackupDirectory(), "Medu-sync-backup-latest.json")

    internal suspend fun applyRestoredState(restored: AppPersistedState) {
        // Memory is updated before persisting, so collectors see the restored state before
        // persistState finishes.
        _state.value = restored
        persistState(restored)
    }

    // Snapshot of the current state, written before a restore replaces it.
    internal suspend fun preserveRestoreRecoveryBackup(): File {
        val directory = localBackupDirectory().also { it.mkdirs() }
        val recoveryFile = File(directory, "restore-backup-${System.currentTimeMillis()}.json")
        recoveryFile.writeText(WorkspaceBackupEngine.encode(_state.value), Charsets.UTF_8)
        return recoveryFile
    }

    suspend fun synthesizeSpeech(text: String, speechLanguage: ProjectSpeechLanguage): ByteArray = withContext(ioDispatcher) {
        // Both a missing account session and a session without a token raise 401. The account
        // token is exchanged for an AI session token on every call.
        val session = _account.value.session ?: throw MeduApiException(401, "No active session")
        val token = api.aiSession(session.token ?: throw MeduApiException(401, "No active session")).token
        api.synthesizeSpeech(token, text, speechLanguage)
    }
}
