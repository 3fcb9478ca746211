package cn.fenririx.medu.android.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file shows part 9 of the MeduRepository class. It holds the state normalising,
// the persisted-state decoding and the JSON repair helpers. It uses these members,
// declared in other parts:
//   private fun JsonObject.ensureObject(name: String): JsonObject
//   private fun emptyHandwritingJson(): JsonObject
class MeduRepository private constructor(
    private val context: Context
) {
    val gson: Gson = GsonBuilder()
        .setPrettyPrinting()
        .create()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(AppPersistedState())

    private val quizDifficultyAliases: Map<String, String>
    private val quizQuestionKindAliases: Map<String, String>
    private val skillDimensionAliases: Map<String, String>

    private object Keys {
        val appStateJson = stringPreferencesKey("app_state_json")
        val accountToken = stringPreferencesKey("account_token")
    }

    private fun remoteAiUnavailableMessage(language: AppLanguage): String = language.text(
        "远程 AI 暂时没有连上。我不会用模板假装已经生成；请稍后重试，或先检查账号/余额/网络状态。",
        "Remote AI is not connected right now. I will not pretend with a template; please retry shortly or check account, balance, and network state."
    )

    private fun remoteAiFailureEvent(error: Throwable, language: AppLanguage): String {
        // A blank message drops the colon suffix.
        val message = error.message?.takeIf { it.isNotBlank() }
        return language.text(
            chinese = "远程 AI 调用失败${message?.let { "：$it" }.orEmpty()}",
            english = "Remote AI call failed${message?.let { ": $it" }.orEmpty()}"
        )
    }

    private fun appendAssistant(
        projectId: String,
        content: String,
        transform: (LearningProject) -> LearningProject = { it }
    ) {
        val assistant = ChatMessage(role = ChatRole.Assistant, content = content)
        // transform sees the project with the new message already appended. An unknown projectId
        // changes nothing, but the state is still normalised and saved.
        mutateProject(projectId) { project ->
            transform(project.copy(messages = project.messages + assistant))
        }
    }

    private fun mutateProject(projectId: String, transform: (LearningProject) -> LearningProject) {
        mutateState { state ->
            val updatedProjects = state.projects.map { project ->
                if (project.id == projectId) transform(project) else project
            }
            state.copy(projects = updatedProjects)
        }
    }

    private fun mutateState(transform: (AppPersistedState) -> AppPersistedState) {
        // Normalising runs on every change, so stored state always has schema 4, valid folder
        // links and a valid selection. The state updates at once and the disk write follows.
        val updated = normalizeState(transform(_state.value))
        _state.value = updated
        // SupervisorJob keeps one failed write from cancelling later ones.
        scope.launch {
            persistState(updated)
        }
    }

    private suspend fun persistState(value: AppPersistedState) {
        context.meduPreferences.edit { prefs ->
            prefs[Keys.appStateJson] = gson.toJson(value)
        }
    }

    private suspend fun saveToken(token: String) {
        context.meduPreferences.edit { prefs ->
            prefs[Keys.accountToken] = token
        }
    }

    private fun normalizeState(state: AppPersistedState): AppPersistedState {
        val normalizedFolders = normalizeWorkspaceFolders(state.workspaceFolders)
        val folderIds = normalizedFolders.map { it.id }.toSet()
        val normalizedProjects = state.projects
            .map(::normalizeProject)
            .map { project ->
                if (project.folderId == null || folderIds.contains(project.folderId)) {
                    project
                } else {
                    // A project whose folder no longer exists moves to the top level, and its
                    // updatedAt is bumped.
                    project.copy(folderId = null, updatedAt = System.currentTimeMillis())
                }
            }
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
        // An unknown or missing selection falls back to the first project, or to null when there
        // are none.
        return state.copy(
            schemaVersion = 4,
            selectedProjectId = normalizedProjects.firstOrNull()?.id,
            selectedFolderId = selectedFolder,
            workspaceFolders = normalizedFolders,
            projects = normalizedProjects
        )
    }

    private fun normalizeWorkspaceFolders(folders: List<WorkspaceFolder>): List<WorkspaceFolder> {
        // distinctBy keeps the first folder for each id.
        val normalized = folders.distinctBy { it.id }
        val ids = normalized.map { it.id }.toSet()
        val byId = normalized.associateBy { it.id }
        // Parents are checked against the original links, not the cleaned ones. With A→B and B→A,
        // both checks find the loop and both folders become roots.
        return normalized.map { folder ->
            val safeParent = folder.parentId?.takeIf { parentId ->
                parentId != folder.id &&
                    ids.contains(parentId) &&
                    !parentCreatesCycle(byId, ids, folder.id, parentId)
            }
            folder.copy(parentId = safeParent)
        }
    }

    private fun parentCreatesCycle(
        byId: Map<String, WorkspaceFolder>,
        ids: Set<String>,
        folderId: String,
        parentId: String
    ): Boolean {
        val visited = mutableSetOf(folderId)
        var current: String? = parentId
        while (current != null) {
            // The walk starts with folderId already visited, so it returns true when the chain
            // leads back to the folder or into any loop above it. Visited only grows, so the walk
            // always ends.
            if (!visited.add(current)) return true
            // A parent id that names no known folder ends the walk like a root.
            current = byId[current]?.parentId?.takeIf(ids::contains)
        }
        return false
    }

    private fun normalizeProject(project: LearningProject): LearningProject {
        // The index is built only when textbooks exist and no chunks do. Existing chunks are kept
        // even if the textbooks changed.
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

    /**
     * Gson can leave fields that are absent from the JSON as null even when the Kotlin type is
     * non-null, so every collection is repaired in the tree before decoding. A root that is not a
     * JSON object throws here.
     */
    private fun decodePersistedState(rawJson: String): AppPersistedState {
        val root = JsonParser.parseString(rawJson).asJsonObject
        root.ensureArray("workspaceFolders")
        root.ensureArray("projects").forEach { projectElement ->
            if (!projectElement.isJsonObject) return@forEach
            val project = projectElement.asJsonObject
            project.ensureArray("messages")
            project.ensureArray("knowledgeUnits")
            project.ensureArray("snapshots")
            project.ensureArray("savedCards").forEach { cardElement ->
                if (cardElement.isJsonObject) {
                    cardElement.asJsonObject.ensureLearningCardArrays()
                }
            }
            // This returns the same array made above, so messages are not replaced twice.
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
            project.ensureArray("cognitiveMaps").forEach { mapElement ->
                if (!mapElement.isJsonObject) return@forEach
                val map = mapElement.asJsonObject
                val handwritingElement = map.get("handwriting")
                if (handwritingElement?.isJsonObject == true) {
                    handwritingElement.asJsonObject.ensureArray("strokes")
                    handwritingElement.asJsonObject.ensureArray("redoStack")
                } else {
                    // A missing or non-object handwriting value becomes an empty one.
                    map.add("handwriting", emptyHandwritingJson())
                }
            }
        }
        return gson.fromJson(root, AppPersistedState::class.java)
    }

    private fun JsonObject.ensureArray(name: String): JsonArray {
        val current = get(name)
        // A value that is not an array, such as null or a string, is replaced. The returned array
        // is the one stored in the object, so later edits land in the tree.
        if (current != null && current.isJsonArray) return current.asJsonArray
        return JsonArray().also { add(name, it) }
    }

    private fun JsonObject.ensureLearningCardArrays() {
        ensureArray("sections")
        ensureArray("branches")
        ensureArray("conceptIDs")
        ensureObject("renderHints")
        // An existing schemaVersion is kept whatever its type.
        if (!has("schemaVersion")) {
            addProperty("schemaVersion", 2)
        }
    }

    private fun JsonObject.ensurePendingQuizCompatibility() {
        val quiz = get("pendingQuiz")?.takeIf { it.isJsonObject }?.asJsonObject ?: return
        // Blank values count as missing. If nothing is found, the three title fields become the
        // empty string.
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
            val explanation = question.optionalString("explanationHint")
                ?: question.optionalString("explanation")
                ?: ""
            question.ensureString("explanation", explanation)
        }
    }

    private fun JsonObject.ensureString(name: String, fallback: String) {
        if (optionalString(name) == null) {
            addProperty(name, fallback)
        }
    }

    private fun JsonObject.optionalString(name: String): String? {
        val value = get(name)
        if (value == null || !value.isJsonPrimitive) return null
        // Numbers come back as text. The trimmed value is only read, never written back.
        return value.asString?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun JsonObject.normalizeEnum(name: String, aliases: Map<String, String>) {
        val raw = optionalString(name) ?: return
        // "Multiple-Choice" becomes "multiple_choice" and, failing that, "multiplechoice" is
        // tried. Values with no alias are left as they are.
        val key = raw.lowercase().replace("-", "_")
        val canonical = aliases[key] ?: aliases[key.replace("_", "")]
        if (canonical != null) {
            addProperty(name, canonical)
        }
    }

}
