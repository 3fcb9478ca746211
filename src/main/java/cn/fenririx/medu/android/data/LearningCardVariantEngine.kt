/*
 * Rebuilds a card's derived fields after a text edit or a format change. updateCard normalizes the
 * edited text and recomputes knowledge type, branches and layout. regenerate feeds the card's
 * summary and sections back through LearningCardFactory.createCard and applies a preferred format.
 * Both merge new entries into renderHints, so earlier hints survive unless the same key is written
 * again.
 */
package cn.fenririx.medu.android.data

object LearningCardVariantEngine {
    fun updateCard(
        card: LearningCard,
        title: String,
        summary: String,
        sections: List<LearningCardSection>,
    ): LearningCard {
        // Trims the ends and collapses each whitespace run to one space, e.g. "  Cell
        // division\n" becomes "Cell division".
        val normalizedTitle = title.trim().replace(Regex("""\s+"""), " ")
        val normalizedSummary = summary.trim().replace(Regex("""\s+"""), " ")
        // A blank title or summary rejects the whole edit and returns the card unchanged.
        if (normalizedTitle.isBlank() || normalizedSummary.isBlank()) return card
        // An empty section list becomes one Notes section holding the summary, so the card keeps
        // visible content.
        val updatedSections =
            sections.ifEmpty {
                listOf(
                    LearningCardSection(
                        title = "Notes",
                        content = normalizedSummary,
                        type = LearningCardSectionType.Notes,
                    ),
                )
            }
        return card.copy(
            title = normalizedTitle,
            summary = normalizedSummary,
            knowledgeType = LearningCardFactory.knowledgeTypeFor("$normalizedTitle $normalizedSummary"),
            sections = updatedSections,
            branches = legacyBranchesFromSections(updatedSections, normalizedTitle),
            layout = card.layout ?: defaultLayoutForFormat(card.format),
            renderHints =
                card.renderHints + mapOf(
                    "renderer" to card.format.rawValue,
                ),
        )
    }

    fun regenerate(
        card: LearningCard,
        preferredFormat: LearningCardFormat,
        language: AppLanguage,
    ): LearningCard {
        // Builds the factory input as the summary plus one "title: content" line per displayed
        // section, e.g. "Overview\nSteps: mix then heat".
        val source =
            buildString {
                append(card.summary)
                card.displayedSections().forEach { section ->
                    append('\n')
                    append(section.title)
                    append(": ")
                    append(section.content)
                }
            }
        val regenerated = LearningCardFactory.createCard(card.title, source, language)
        // Keeps the old sections when the factory produced none.
        val renderedSections = regenerated.sections.ifEmpty { card.displayedSections() }
        return card.copy(
            summary = regenerated.summary.ifBlank { card.summary },
            format = preferredFormat,
            knowledgeType = knowledgeTypeForFormat(preferredFormat, regenerated.knowledgeType),
            sections = renderedSections,
            branches = regenerated.branches.ifEmpty { legacyBranchesFromSections(renderedSections, card.title) },
            layout = defaultLayoutForFormat(preferredFormat),
            renderHints =
                card.renderHints + mapOf(
                    "regeneratedFromFormat" to card.format.rawValue,
                    "renderer" to preferredFormat.rawValue,
                ),
        )
    }

    /**
     * Formats with a matching knowledge type force that type; ConceptBreakdown, MindMap and Custom
     * keep the fallback the factory inferred.
     */
    private fun knowledgeTypeForFormat(
        format: LearningCardFormat,
        fallback: KnowledgeType,
    ): KnowledgeType =
        when (format) {
            LearningCardFormat.Procedure -> KnowledgeType.Procedure
            LearningCardFormat.Timeline -> KnowledgeType.Timeline
            LearningCardFormat.Taxonomy -> KnowledgeType.Taxonomy
            LearningCardFormat.Comparison -> KnowledgeType.Comparison
            LearningCardFormat.Formula -> KnowledgeType.Formula
            LearningCardFormat.CodeWalkthrough -> KnowledgeType.Code
            LearningCardFormat.Vocabulary -> KnowledgeType.Vocabulary
            LearningCardFormat.CaseStudy -> KnowledgeType.CaseStudy
            LearningCardFormat.Troubleshooting -> KnowledgeType.Troubleshooting
            LearningCardFormat.CausalChain -> KnowledgeType.CausalChain
            LearningCardFormat.Proof -> KnowledgeType.Proof
            LearningCardFormat.ConceptBreakdown,
            LearningCardFormat.MindMap,
            LearningCardFormat.Custom,
            -> fallback
        }
}
