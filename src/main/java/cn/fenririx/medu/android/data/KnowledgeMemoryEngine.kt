/*
 * Turns imported textbook excerpts into a searchable memory and reads it back out. index
 * normalizes each excerpt, splits it into overlapping chunks that each carry frequency-ranked
 * keywords, and records one source per textbook that has text, listing its chunk ids. search
 * scores chunks against a query by shared tokens plus literal substring hits and keeps the best
 * few. Those results feed promptContext, which formats numbered cited excerpts, or cardSeed, which
 * builds a learning card from one hit. Queries and indexed text pass through the same private
 * normalization and token helpers, so query terms and stored keywords are comparable.
 */
package cn.fenririx.medu.android.data

import java.text.Normalizer

object KnowledgeMemoryEngine {
    fun index(projectId: String, textbooks: List<ProjectTextbook>): KnowledgeMemoryIndex {
        val sources = mutableListOf<KnowledgeMemorySource>()
        val chunks = mutableListOf<KnowledgeMemoryChunk>()
        textbooks.forEach { textbook ->
            val text = textbook.excerpt.normalizedText()
            // A textbook whose excerpt is blank after normalization produces neither a source nor
            // chunks.
            if (text.isNotBlank()) {
                // Locations are 1-based, so the first chunk of a source is labelled "chunk 1".
                val sourceChunks = text.chunkText().mapIndexed { index, chunkText ->
                    KnowledgeMemoryChunk(
                        projectId = projectId,
                        sourceId = textbook.id,
                        sourceName = textbook.name,
                        location = "chunk ${index + 1}",
                        text = chunkText,
                        keywords = chunkText.keywords(),
                        createdAt = textbook.importedAt,
                    )
                }
                // chunkIds copies the id of each chunk built above, which links the source to its
                // chunks. originalCharacterCount is the normalized length, not the raw excerpt's.
                sources += KnowledgeMemorySource(
                    id = textbook.id,
                    projectId = projectId,
                    name = textbook.name,
                    kind = KnowledgeMemorySourceKind.Textbook,
                    importedAt = textbook.importedAt,
                    chunkIds = sourceChunks.map { it.id },
                    originalCharacterCount = text.length,
                )
                chunks += sourceChunks
            }
        }
        return KnowledgeMemoryIndex(sources = sources, chunks = chunks)
    }

    fun search(
        query: String,
        chunks: List<KnowledgeMemoryChunk>,
        sources: List<KnowledgeMemorySource>,
        limit: Int,
    ): List<KnowledgeMemorySearchResult> {
        val cleanQuery = query.normalizedText()
        // A blank query, an empty chunk list or a limit of zero or less returns an empty list
        // before any scoring.
        if (cleanQuery.isBlank() || chunks.isEmpty() || limit <= 0) return emptyList()
        val sourcesById = sources.associateBy { it.id }
        val queryTerms = cleanQuery.tokens().toSet()
        // A query that is not blank but yields no tokens also returns nothing.
        if (queryTerms.isEmpty()) return emptyList()

        return chunks.mapNotNull { chunk ->
            val chunkTerms = (chunk.keywords + chunk.text.tokens()).toSet()
            // Each distinct query term found among the chunk's keywords or tokens adds 3.0.
            val exactTermScore = queryTerms.intersect(chunkTerms).size.toDouble() * 3.0
            val fuzzyLiteralScore = queryTerms.sumOf { term ->
                var score = 0.0
                // A term that also appears inside the text scores 3.0 + 1.4 = 4.4, plus 0.8 more
                // if the source name contains it.
                if (chunk.text.lowercase().contains(term)) score += 1.4
                if (chunk.sourceName.lowercase().contains(term)) score += 0.8
                score
            }
            val score = exactTermScore + fuzzyLiteralScore
            // Chunks that score zero are dropped. A chunk whose sourceId has no matching source
            // still counts, with a null source. Equal scores are ordered newer createdAt first.
            if (score <= 0.0) null else KnowledgeMemorySearchResult(chunk, sourcesById[chunk.sourceId], score)
        }
            .sortedWith(compareByDescending<KnowledgeMemorySearchResult> { it.score }.thenByDescending { it.chunk.createdAt })
            .take(limit)
    }

    /**
     * Each block is "N] citation" on one line, followed by the excerpt cut to maxCharsPerChunk
     * characters. Blocks are separated by a blank line.
     */
    fun promptContext(results: List<KnowledgeMemorySearchResult>, maxCharsPerChunk: Int = 700): String = results
        .mapIndexed { index, result ->
            "${index + 1}] ${result.citation}\n${result.excerpt.take(maxCharsPerChunk)}"
        }
        .joinToString("\n\n")

    /**
     * The excerpt section is capped at 360 characters and the summary at 180 excerpt characters.
     * renderHints store the chunk and source ids, so the card can be traced back to its origin.
     */
    fun cardSeed(result: KnowledgeMemorySearchResult, language: AppLanguage): LearningCard {
        val source = result.sourceName.ifBlank { language.text("", "Source Card") }
        val citation = result.citation
        val excerpt = result.excerpt.take(360)
        val knowledgeType = LearningCardFactory.knowledgeTypeFor(result.excerpt)
        val sections = listOf(
            LearningCardSection(
                title = language.text("", "Source"),
                content = citation,
                type = LearningCardSectionType.Notes,
            ),
            LearningCardSection(
                title = language.text("", "Excerpt"),
                content = excerpt,
                type = LearningCardSectionType.Explanation,
            ),
        )
        return LearningCard(
            projectID = result.chunk.projectId,
            conceptIDs = result.chunk.keywords.mapNotNull { normalizedConceptID(it) }.take(4),
            title = source,
            summary = "$citation ${result.excerpt.take(180)}",
            format = LearningCardFormat.ConceptBreakdown,
            knowledgeType = knowledgeType,
            sections = sections,
            branches = legacyBranchesFromSections(sections, source),
            layout = CardLayout.StackedSections,
            renderHints = mapOf(
                "renderer" to LearningCardFormat.ConceptBreakdown.rawValue,
                "sourceCitation" to citation,
                "sourceChunkID" to result.chunk.id,
                "sourceID" to result.chunk.sourceId,
            ),
        )
    }

    /**
     * Converts CRLF and CR to LF, trims every line and drops blank lines, so "  a\r\n\r\n b "
     * becomes "a\nb".
     */
    private fun String.normalizedText(): String = replace("\r\n", "\n")
        .replace("\r", "\n")
        .split('\n')
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .joinToString("\n")
        .trim()

    // Packs lines into chunks of about targetSize chars, carrying the tail of each chunk into the next one.
    private fun String.chunkText(targetSize: Int = 900, overlap: Int = 160): List<String> {
        val lines = split('\n').map { it.trim() }.filter { it.isNotBlank() }
        val chunks = mutableListOf<String>()
        var current = StringBuilder()
        lines.forEach { line ->
            if (current.length + line.length > targetSize && current.isNotBlank()) {
                chunks += current.toString()
                val carry = current.toString().takeLast(overlap).trim()
                current = StringBuilder(carry)
                if (current.isNotBlank()) current.append('\n')
            } else if (current.isNotBlank()) {
                current.append('\n')
            }
            current.append(line)
        }
        if (current.isNotBlank()) chunks += current.toString()
        // If there are no non-blank lines, the whole receiver is returned as a single chunk.
        return chunks.ifEmpty { listOf(this) }
    }

    /**
     * Tokens of at least two characters that are not stop words are counted, sorted by count
     * (highest first) and then alphabetically, and the top maxCount are kept. For example, "cell"
     * x3 with "wall" x2 and "atom" x2 gives cell, atom, wall.
     */
    private fun String.keywords(maxCount: Int = 12): List<String> {
        val stopWords = setOf(
            "the", "and", "for", "with", "that", "this", "from", "into", "onto", "about", "you", "your",
            "are", "was", "were", "have", "has", "will", "can", "not", "",
            "", "", "", "", "", "",
            "", "",
        )
        return tokens()
            .filter { it.length >= 2 && it !in stopWords }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(maxCount)
            .map { it.key }
    }

    /**
     * Lowercases the text and applies Unicode NFD decomposition before the replace and split, then
     * drops blank pieces.
     */
    private fun String.tokens(): List<String> = lowercase()
        .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace("".toRegex(), "") }
        .split(Regex(""))
        .map { it.trim() }
        .filter { it.isNotBlank() }
}
