/*
 * Converts the persisted app state to and from a JSON backup text with Gson. Encoding stamps the
 * current schema version onto the state and wraps it with an export time. Decoding works in
 * stages. It first parses into a JSON tree and checks the format marker and schema range. It then
 * fills missing arrays and objects and normalizes quiz enum spellings in place. Finally it binds
 * the tree to AppBackupDocument and checks the folder and project ids and references. Both
 * directions return schema version 4, whatever version the input carried.
 */
package cn.fenririx.medu.android.data

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object WorkspaceBackupEngine {
    /**
     * The root "format" field must equal this string exactly, or decode rejects the backup.
     */
    private const val FORMAT = "medu-android-backup"
    /**
     * Highest schema version that decode accepts; accepted backups from version 1 upward are
     * restamped to this value.
     */
    private const val SCHEMA_VERSION = 4
    private val gson = GsonBuilder()
        .disableHtmlEscaping()
        .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
        .create()

    /**
     * The state is copied with its version overwritten, so output never carries a stale
     * schemaVersion; pass exportedAt explicitly for repeatable output.
     */
    fun encode(state: AppPersistedState, exportedAt: Long = System.currentTimeMillis()): String {
        return gson.toJson(
            AppBackupDocument(
                exportedAt = exportedAt,
                state = state.copy(schemaVersion = SCHEMA_VERSION)
            )
        )
    }

    fun decode(json: String): AppBackupDocument {
        val root = try {
            // asJsonObject throws for a root that is not an object, such as an array, and the
            // catch turns that into IllegalArgumentException.
            JsonParser.parseString(json).asJsonObject
        } catch (error: Throwable) {
            throw IllegalArgumentException("Invalid backup JSON", error)
        }

        require(root.get("format")?.takeIf { it.isJsonPrimitive }?.asString == FORMAT) {
            "Unsupported backup format"
        }
        // A missing or non-primitive schemaVersion becomes 0 and fails the range check; for
        // example 3 is accepted and 5 is rejected.
        val schemaVersion = root.get("schemaVersion")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
        require(schemaVersion in 1..SCHEMA_VERSION) { "Unsupported backup schema version" }
        require(root.get("state")?.isJsonObject == true) { "Backup state is missing" }

        // This must run before fromJson, because Gson does not apply Kotlin default values for
        // absent fields; filling the tree first keeps list fields from binding as null.
        ensureLearningCardArraysInState(root.getAsJsonObject("state"))

        val document = try {
            gson.fromJson(root, AppBackupDocument::class.java)
        } catch (error: Throwable) {
            throw IllegalArgumentException("Invalid backup document", error)
        }
        validateState(document.state)
        // Both the document and its nested state are restamped, so an older backup comes back
        // indistinguishable from a current one.
        return document.copy(
            schemaVersion = SCHEMA_VERSION,
            state = document.state.copy(schemaVersion = SCHEMA_VERSION)
        )
    }

    /**
     * Mutates the parsed tree in place, adding an empty array or object wherever a key is absent
     * or holds the wrong JSON type.
     */
    private fun ensureLearningCardArraysInState(root: JsonObject) {
        ensureArray(root, "workspaceFolders")
        ensureArray(root, "projects").forEach { element ->
            if (!element.isJsonObject) return@forEach
            val project = element.asJsonObject
            ensureArray(project, "messages")
            ensureArray(project, "knowledgeUnits")
            ensureArray(project, "snapshots")
            ensureArray(project, "learningPlans")
            ensureArray(project, "textbooks")
            ensureArray(project, "knowledgeSources")
            ensureArray(project, "knowledgeChunks")
            ensurePendingQuizCompatibility(project)
            ensureArray(project, "cognitiveMaps").forEach { mapElement ->
                if (!mapElement.isJsonObject) return@forEach
                val map = mapElement.asJsonObject
                val handwriting = map.get("handwriting")
                // Handwriting that is absent or not an object, such as null or a string, is
                // replaced by one with two empty arrays.
                if (handwriting?.isJsonObject == true) {
                    ensureArray(handwriting.asJsonObject, "strokes")
                    ensureArray(handwriting.asJsonObject, "redoStack")
                } else {
                    map.add("handwriting", emptyHandwritingJson())
                }
            }
            ensureArray(project, "cognitiveNodes")
            ensureArray(project, "cognitiveEdges")
            ensureArray(project, "savedCards").forEach { cardElement ->
                if (cardElement.isJsonObject) ensureLearningCardArrays(cardElement.asJsonObject)
            }
            // Returns the same messages array already ensured above, so no second array is
            // created.
            ensureArray(project, "messages").forEach { messageElement ->
                if (!messageElement.isJsonObject) return@forEach
                val messageCard = messageElement.asJsonObject.get("card")
                if (messageCard?.isJsonObject == true) ensureLearningCardArrays(messageCard.asJsonObject)
            }
        }
    }

    private fun ensureLearningCardArrays(card: JsonObject) {
        ensureArray(card, "sections")
        ensureArray(card, "branches")
        ensureArray(card, "conceptIDs")
        ensureObject(card, "renderHints")
        // A card without a version is assumed to be version 2; an existing value is kept as it is.
        if (!card.has("schemaVersion")) {
            card.addProperty("schemaVersion", 2)
        }
    }

    private fun ensurePendingQuizCompatibility(project: JsonObject) {
        val pendingQuiz = project.get("pendingQuiz")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?: return
        // Takes the first non-blank trimmed value; for example, if only topic is " Algebra ", all
        // three fields end up as "Algebra".
        val title = pendingQuiz.optionalString("projectTitle")
            ?: pendingQuiz.optionalString("title")
            ?: pendingQuiz.optionalString("topic")
            ?: project.optionalString("title")
            ?: ""
        // ensureString writes only when the key is missing or blank, so existing non-blank values
        // stay untouched and untrimmed.
        pendingQuiz.ensureString("projectTitle", title)
        pendingQuiz.ensureString("title", title)
        pendingQuiz.ensureString("topic", title)
        pendingQuiz.normalizeEnum("difficulty", quizDifficultyAliases)
        ensureArray(pendingQuiz, "questions").forEach { questionElement ->
            if (!questionElement.isJsonObject) return@forEach
            val question = questionElement.asJsonObject
            question.normalizeEnum("kind", quizQuestionKindAliases)
            question.normalizeEnum("dimension", skillDimensionAliases)
            question.normalizeEnum("difficulty", quizDifficultyAliases)
            // When explanation is missing or blank, explanationHint is copied in; otherwise the
            // fallback falls through to an empty string.
            question.ensureString(
                name = "explanation",
                fallback = question.optionalString("explanationHint") ?: question.optionalString("explanation").orEmpty()
            )
        }
    }

    private fun JsonObject.ensureString(name: String, fallback: String) {
        if (optionalString(name) == null) addProperty(name, fallback)
    }

    /**
     * Returns null for a missing key, a non-primitive value or whitespace-only text; numbers and
     * booleans come back as their text.
     */
    private fun JsonObject.optionalString(name: String): String? =
        get(name)
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    /**
     * For example, "Multiple-Choice" becomes "multiple_choice", which maps to "MultipleChoice";
     * the underscore-free key is tried second, and an unknown value is left unchanged.
     */
    private fun JsonObject.normalizeEnum(name: String, aliases: Map<String, String>) {
        val raw = optionalString(name) ?: return
        val normalized = raw
            .lowercase()
            .replace("-", "_")
            .let { aliases[it] ?: aliases[it.replace("_", "")] }
        if (normalized != null) addProperty(name, normalized)
    }

    /**
     * Any non-array value is replaced. The live array is returned, so callers can iterate it or
     * edit it inside the tree.
     */
    private fun ensureArray(obj: JsonObject, name: String): JsonArray {
        obj.get(name)?.takeIf { it.isJsonArray }?.let { return it.asJsonArray }
        return JsonArray().also { obj.add(name, it) }
    }

    private fun ensureObject(obj: JsonObject, name: String): JsonObject {
        obj.get(name)?.takeIf { it.isJsonObject }?.let { return it.asJsonObject }
        return JsonObject().also { obj.add(name, it) }
    }

    private fun emptyHandwritingJson(): JsonObject = JsonObject().apply {
        add("strokes", JsonArray())
        add("redoStack", JsonArray())
    }

    /**
     * Runs on the bound objects, after the tree has been filled, so the list fields are present.
     */
    private fun validateState(state: AppPersistedState) {
        val folderIds = state.workspaceFolders.map { it.id }
        require(folderIds.all(String::isNotBlank)) { "Backup contains a folder without an id" }
        require(folderIds.distinct().size == folderIds.size) { "Backup contains duplicate folder ids" }
        val folderIdSet = folderIds.toSet()
        state.workspaceFolders.forEach { folder ->
            require(folder.name.isNotBlank()) { "Backup contains a folder without a name" }
            val parentId = folder.parentId
            if (parentId != null) {
                require(parentId in folderIdSet) { "Backup folder parent is missing" }
                require(parentId != folder.id) { "Backup folder cannot parent itself" }
            }
        }
        // Walks up each folder's parent chain. visited starts with the folder's own id, so a chain
        // like A to B to A fails when A is added again.
        state.workspaceFolders.forEach { folder ->
            val visited = mutableSetOf(folder.id)
            var cursor = folder.parentId
            while (cursor != null) {
                require(visited.add(cursor)) { "Backup folder hierarchy contains a cycle" }
                // The loop ends when a parent has no parentId; the existence check above means
                // every parentId resolves to a folder.
                cursor = state.workspaceFolders.firstOrNull { it.id == cursor }?.parentId
            }
        }

        // Projects must have unique non-blank ids and titles, and any folderId must name an
        // existing folder.
        val projectIds = state.projects.map { it.id }
        require(projectIds.all(String::isNotBlank)) { "Backup contains a project without an id" }
        require(projectIds.distinct().size == projectIds.size) { "Backup contains duplicate project ids" }
        state.projects.forEach { project ->
            require(project.title.isNotBlank()) { "Backup contains a project without a title" }
            project.folderId?.let { folderId ->
                require(folderId in folderIdSet) { "Backup project folder is missing" }
            }
        }
    }

    /**
     * Keys are lowercase because normalizeEnum lowercases the input before the lookup.
     */
    private val quizDifficultyAliases = mapOf(
        "easy" to "Easy",
        "medium" to "Medium",
        "hard" to "Hard"
    )

    /**
     * Single-choice spellings fold into MultipleChoice, so only three kinds survive normalization.
     */
    private val quizQuestionKindAliases = mapOf(
        "single_choice" to "MultipleChoice",
        "singlechoice" to "MultipleChoice",
        "multiple_choice" to "MultipleChoice",
        "multiplechoice" to "MultipleChoice",
        "true_false" to "TrueFalse",
        "truefalse" to "TrueFalse",
        "short_answer" to "ShortAnswer",
        "shortanswer" to "ShortAnswer"
    )

    private val skillDimensionAliases = mapOf(
        "fundamentals" to "Fundamentals",
        "application" to "Application",
        "reasoning" to "Reasoning",
        "retention" to "Retention",
        "transfer" to "Transfer"
    )
}
