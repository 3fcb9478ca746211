package cn.fenririx.medu.android.data

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MeduRepository(
    private val context: Context,
    private val api: MeduApi,
    private val ioDispatcher: CoroutineDispatcher,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(loadState())
    private val _account = MutableStateFlow(AccountRuntimeState())

    suspend fun verifyLogin(challengeId: String, code: String) = withContext(ioDispatcher) {
        val snapshot = api.verifyLogin(challengeId = challengeId, code = code)
        // The token is saved before the new session is published to _account.
        saveToken(snapshot.token)
        _account.value = AccountRuntimeState(false, snapshot)
    }

    suspend fun verifyRegister(challengeId: String, code: String) = withContext(ioDispatcher) {
        val snapshot = api.verifyRegister(challengeId = challengeId, code = code)
        saveToken(snapshot.token)
        _account.value = AccountRuntimeState(false, snapshot)
    }

    suspend fun logoutToGuest() = withContext(ioDispatcher) {
        val snapshot = api.startGuest(stableAndroidDeviceId(context))
        saveToken(snapshot.token)
        _account.value = AccountRuntimeState(false, snapshot)
    }

    suspend fun refreshWallet() = withContext(ioDispatcher) {
        // Without a session there is no token to query with, so nothing changes.
        val snapshot = _account.value.session ?: return@withContext
        val wallet = api.getWallet(snapshot.token)
        _account.value = _account.value.copy(
            session = snapshot.copy(wallet = wallet)
        )
    }

    fun createProject(
        title: String,
        selfAssessment: String,
        teacherTone: ProjectTeacherTone = ProjectTeacherTone.Standard,
        textbooks: List<ProjectTextbook> = emptyList(),
    ) {
        val language = _state.value.settings.appLanguage
        // A null seed creates nothing and leaves the selection unchanged.
        val seed = ProjectInference.makeProjectSeed(
            title = title,
            selfAssessment = selfAssessment,
            teacherTone = teacherTone,
            language = language,
            textbooks = textbooks,
        ) ?: return
        // The new project goes first, replaces any project with the same id, and becomes the
        // selected one.
        mutateState { app ->
            app.copy(
                projects = listOf(seed) + app.projects.filterNot { it.id == seed.id },
                selectedProjectId = seed.id,
                selectedTab = LearningTab.Projects,
            )
        }
    }

    fun selectProject(projectId: String) {
        mutateState { state ->
            state.copy(
                selectedProjectId = projectId,
                selectedTab = LearningTab.Projects,
            )
        }
    }

    fun updateProject(projectId: String, title: String, goal: String, teacherTone: ProjectTeacherTone, textbooks: List<ProjectTextbook>? = null) {
        // A null textbooks list keeps the project's current textbooks.
        mutateProject(projectId) { project ->
            project.copy(title = title.trim(), goal = goal.trim(), teacherTone = teacherTone, textbooks = textbooks ?: project.textbooks)
        }
    }

    fun deleteProject(projectId: String) {
        mutateState { state ->
            val remaining = state.projects.filterNot { it.id == projectId }
            // The selection moves to the first remaining project when its own project is deleted
            // or no longer exists. It becomes null when none remain.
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

    fun setLanguage(language: AppLanguage) {
        mutateState { state -> state.copy(settings = state.settings.copy(appLanguage = language)) }
    }

    fun setTeachingStyle(style: TeachingStyle) {
        mutateState { state ->
            state.copy(settings = state.settings.copy(teachingStyle = style))
        }
    }

    fun sendMessage(
        projectId: String,
        text: String,
        imageBase64: String? = null,
        audioBase64: String? = null,
        audioFormat: String? = null,
        audioDurationMillis: Long? = null,
    ) {
        val trimmed = text.trim()
        // A message needs text, an image or audio; otherwise nothing is stored and no reply is
        // requested.
        if (trimmed.isBlank() && imageBase64.isNullOrBlank() && audioBase64.isNullOrBlank()) return
        val message = ChatMessage(
            role = ChatRole.User,
            content = trimmed.ifBlank {
                // Blank text gets a fixed prompt in the app language, and audio takes precedence
                // over an image.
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
        // The user message is stored before the reply starts, so the reply runs after it is in the
        // project.
        mutateProject(projectId) { project ->
            project.copy(messages = project.messages + message)
        }
        scope.launch {
            generateTeacherReply(projectId = projectId, userMessage = message)
        }
    }

    fun generateCard(projectId: String, topic: String, sourceText: String) {
        val language = _state.value.settings.appLanguage
        val project = _state.value.projects.firstOrNull { it.id == projectId }
        scope.launch {
            if (project == null) return@launch
            val currentState = _state.value
            val desiredFormats = ProjectInference.defaultCardFormats
            // The request uses the project and language read at call time, not any later edits.
            // The token comes from the saved session first, then the account session, else an
            // empty string.
            val card = requestAndroidLearningCard(
                context = context,
                api = api,
                token = currentState.session?.token ?: _account.value.session?.token ?: "",
                project = project,
                topic = topic,
                sourceText = sourceText,
                language = language,
                escalationReason = null,
            )
            // A null card leaves the project and the selected tab as they were.
            card ?: return@launch
            mutateProject(projectId) { current ->
                current.copy(
                    cards = current.cards + card,
                    desiredCardFormats = desiredFormats,
                )
            }
            mutateState { it.copy(selectedTab = LearningTab.Saved) }
        }
    }

    fun explorationCard(text: String, projectId: String?): LearningCard =
        LearningCardExplorationEngine.createDetailCard(
            title = text,
            projectId = projectId,
            language = _state.value.settings.appLanguage,
        )

    fun deleteCard(projectId: String, cardId: String) {
        mutateProject(projectId) { project ->
            val orderedIds = project.cardOrderIds
            val nextOrder = orderedIds.filterNot { it == cardId }
            project.copy(
                cards = project.cards.filterNot { it.id == cardId },
                cardOrderIds = nextOrder.ifEmpty { project.cardOrderIds - cardId },
            )
        }
    }

    fun updateCard(projectId: String, card: LearningCard, title: String, summary: String, sections: List<LearningCardSection>) {
        mutateProject(projectId) { project ->
            project.copy(
                cards = project.cards.map {
                    if (it.id != card.id) {
                        it
                    } else {
                        // Editing stamps the current time and increments reviewCount. Other cards
                        // are returned unchanged.
                        it.copy(
                            title = title.trim(),
                            summary = summary.trim(),
                            sections = sections,
                            updatedAtMillis = System.currentTimeMillis(),
                            reviewCount = it.reviewCount + 1,
                        )
                    }
                }
            )
        }
    }

    fun regenerateCardVariant(projectId: String, card: LearningCard, format: LearningCardFormat) {
        val language = _state.value.settings.appLanguage
        val project = _state.value.projects.firstOrNull { it.id == projectId }
        scope.launch {
            if (project == null) return@launch
            // The account session is tried before the saved session here, the reverse of
            // generateCard.
            val session = _account.value.session ?: _state.value.session
            val newCard = requestLearningCardVariant(
                context = context,
                api = api,
                token = session?.token ?: "",
                project = project,
                sourceCardId = card.id,
                format = format,
                language = language,
            ) ?: return@launch
            // The variant replaces its source card and goes first. Its format is added to
            // desiredCardFormats only if it is not already there.
            mutateProject(projectId) { current ->
                current.copy(
                    cards = listOf(newCard) + current.cards.filterNot { it.id == card.id },
                    desiredCardFormats = if (current.desiredCardFormats.contains(format)) {
                        current.desiredCardFormats
                    } else {
                        current.desiredCardFormats + format
                    },
                )
            }
        }
    }

    fun reorderSavedCard(projectId: String, draggedCardId: String, targetCardId: String, placeAfterTarget: Boolean = false) {
        mutateProject(projectId) { project ->
            val orderedCards = project.cardOrderIds
                .mapNotNull { cardId -> project.cards.firstOrNull { it.id == cardId } }
                .toMutableList()
            // When no stored id matches a card, the order starts from creation time. Cards missing
            // from a non-empty cardOrderIds are not part of the rewritten order.
            val sortedCards = if (orderedCards.isEmpty()) project.cards.sortedBy { it.createdAtMillis }.toMutableList() else orderedCards
            val fromIndex = sortedCards.indexOfFirst { it.id == draggedCardId }
            val toIndex = sortedCards.indexOfFirst { it.id == targetCardId }
            // Unknown dragged or target ids, or dropping a card onto itself, return the project
            // unchanged.
            if (fromIndex !in sortedCards.indices || toIndex !in sortedCards.indices || fromIndex == toIndex) {
                return@mutateProject project
            }
            // Example: five cards, dragging index 1 after index 3 gives 4, then 3 once adjusted,
            // so the card lands right after the original target.
            var insertionIndex = if (placeAfterTarget) toIndex + 1 else toIndex
            // Removing the dragged card first shifts the later positions down by one.
            if (fromIndex < insertionIndex) insertionIndex -= 1
            val draggedCard = sortedCards.removeAt(fromIndex)
            sortedCards.add(insertionIndex, draggedCard)
            project.copy(cardOrderIds = sortedCards.map { it.id })
        }
    }

}
