package cn.fenririx.medu.android.data

import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.Normalizer
import java.util.Locale

class MeduRepository {
    private companion object

    private object Keys {
        val appStateJson = stringPreferencesKey("app_state_json")
        val accountToken = stringPreferencesKey("account_token")
    }

    private sealed class LearningCardRequest {
        data class Detail(val fragment: String) : LearningCardRequest()
        data class Material(val topic: String, val sourceText: String) : LearningCardRequest()
        data class Relationship(
            val source: String,
            val target: String,
            val mapKind: KnowledgeMapKind
        ) : LearningCardRequest()
    }

    /**
     * Any non-object value under name is overwritten with a new empty object.
     */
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

    /**
     * Collects every descendant at any depth but never nodeId itself, so an empty set means the
     * node has no children.
     */
    private fun descendantIds(nodes: List<CognitiveNode>, nodeId: String): Set<String> {
        val children = nodes.filter { it.parentId == nodeId }
        return children.flatMap { descendantIds(nodes, it.id) + it.id }.toSet()
    }

    private fun LearningProject.memoryResult(chunkId: String): KnowledgeMemorySearchResult? {
        // The chunk is required, but the source may be null when no source matches its sourceId.
        val chunk = knowledgeChunks.firstOrNull { it.id == chunkId } ?: return null
        val source = knowledgeSources.firstOrNull { it.id == chunk.sourceId }
        return KnowledgeMemorySearchResult(
            chunk = chunk,
            source = source,
            score = 0.0
        )
    }

    private fun LearningProject.localEvaluation(language: AppLanguage): String {
        // Both are null when there are no dimensions, and the text then falls back to a
        // placeholder.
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

    /**
     * An existing card with the same id is replaced where it stands, and a new card goes to the
     * front.
     */
    private fun List<LearningCard>.withCardIfMissing(card: LearningCard): List<LearningCard> {
        return if (any { it.id == card.id }) {
            map { if (it.id == card.id) card else it }
        } else {
            listOf(card) + this
        }
    }

    /**
     * Returns null when fewer than two characters remain, either before or after cleanup. For
     * example, "  Élan Vital! " becomes "elan-vital", while "!!" strips to "" and yields null.
     */
    private fun String.normalizedProjectConceptId(): String? {
        val trimmed = trim()
        if (trimmed.length < 2) return null
        val normalized = trimmed
            .lowercase(Locale.ROOT)
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^\\p{L}\\p{N}]+"), "-")
            .trim('-')
            .take(80)
        // The length is checked again because stripping and trimming can shrink a long input below
        // two characters.
        return normalized.takeIf { it.length >= 2 }
    }

    private fun KnowledgeMapKind.defaultRelation(): EdgeRelationType {
        return when (this) {
            KnowledgeMapKind.Tree -> EdgeRelationType.PartOf
            KnowledgeMapKind.Timeline -> EdgeRelationType.Before
            KnowledgeMapKind.Flow -> EdgeRelationType.LeadsTo
            KnowledgeMapKind.Comparison -> EdgeRelationType.ContrastsWith
            KnowledgeMapKind.Causal -> EdgeRelationType.Causes
        }
    }
}
