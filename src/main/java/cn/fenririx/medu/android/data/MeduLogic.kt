/*
 * Converts a learning card between its sections form and its older branches form, and attaches
 * project context to a card. withProjectContext fills in concept ids, layout and render hints with
 * help from normalizedConceptID and defaultLayoutForFormat.
 */
package cn.fenririx.medu.android.data

/**
 * Uses branches only when sections is empty. Each branch becomes a KeyPoints section holding its
 * trimmed, non-blank points joined by newlines, so the points " a", "" and "b" give a and b on
 * separate lines.
 */
internal fun LearningCard.displayedSections(): List<LearningCardSection> =
    sections.ifEmpty {
        branches.map { branch ->
            LearningCardSection(
                id = branch.id,
                title = branch.title,
                content = branch.points
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .joinToString("\n"),
                type = LearningCardSectionType.KeyPoints,
            )
        }
    }

internal fun legacyBranchesFromSections(sections: List<LearningCardSection>, fallbackTitle: String): List<LearningCardBranch> {
    // Non-blank lines become points, at most four per section; sections with none are dropped
    // before the limit of five branches applies.
    val branches = sections.mapNotNull { section ->
            val points = section.content
                .lineSequence()
                .map { line -> line.trim().trimStart(*charArrayOf()).trim() }
                .filter { it.isNotBlank() }
                .take(4)
                .toList()
            if (points.isEmpty()) null else LearningCardBranch(title = section.title, points = points)
        }.take(5)
    // When no section survives, one placeholder branch titled fallbackTitle is returned, so the
    // result is never empty.
    return branches.ifEmpty {
        listOf(LearningCardBranch(title = fallbackTitle, points = listOf("Core knowledge should be interpreted in context.")))
    }
}

fun LearningCard.withProjectContext(
    projectID: String?,
    sourceMode: String,
    sourceSeed: String,
    conceptSeeds: List<String> = emptyList(),
    renderHints: Map<String, String> = emptyMap()
): LearningCard {
    // Existing conceptIDs are kept. Otherwise ids come from the seeds, the card title, branch
    // titles and section titles in that order, normalized, deduplicated and capped at four.
    val inferredConcepts = conceptIDs.ifEmpty {
        (conceptSeeds + listOf(title) + branches.map { it.title } + sections.map { it.title })
            .mapNotNull(::normalizedConceptID)
            .distinct()
            .take(4)
    }
    // schemaVersion is raised to at least 2 and an existing layout is kept. Render hints merge
    // with later maps winning: the card's own hints, then renderer/sourceMode/sourceSeed, then the
    // caller's renderHints.
    return copy(
        projectID = projectID ?: this.projectID,
        conceptIDs = inferredConcepts,
        schemaVersion = maxOf(schemaVersion, 2),
        layout = layout ?: defaultLayoutForFormat(format),
        renderHints = this.renderHints + mapOf(
            "renderer" to format.rawValue,
            "sourceMode" to sourceMode,
            "sourceSeed" to sourceSeed
        ) + renderHints
    )
}

/**
 * The when has no else branch, so adding a LearningCardFormat value without a mapping here fails
 * to compile.
 */
internal fun defaultLayoutForFormat(format: LearningCardFormat): CardLayout = when (format) {
    LearningCardFormat.MindMap -> CardLayout.MindMap
    LearningCardFormat.Procedure, LearningCardFormat.Troubleshooting -> CardLayout.FlowSteps
    LearningCardFormat.Timeline -> CardLayout.Timeline
    LearningCardFormat.Taxonomy -> CardLayout.TaxonomyTree
    LearningCardFormat.Comparison -> CardLayout.ComparisonGrid
    LearningCardFormat.CausalChain -> CardLayout.CausalChain
    LearningCardFormat.Proof -> CardLayout.ProofSteps
    LearningCardFormat.Vocabulary, LearningCardFormat.Formula, LearningCardFormat.ConceptBreakdown, LearningCardFormat.CaseStudy, LearningCardFormat.CodeWalkthrough, LearningCardFormat.Custom -> CardLayout.StackedSections
}

/**
 * Returns null for input shorter than two characters after trimming, or blank at the end.
 * Lowercasing ignores the device locale, NFD splits accented letters into base and mark, and at
 * most 80 characters are kept.
 */
internal fun normalizedConceptID(raw: String): String? {
    val normalized = raw
        .trim()
        .takeIf { it.length >= 2 }
        ?.lowercase()
        ?.let { java.text.Normalizer.normalize(it, java.text.Normalizer.Form.NFD) }
        ?.replace(Regex(""), "")
        ?.replace(Regex(""), "-")
        ?.trim(*charArrayOf())
        ?.take(80)
        ?.takeIf { it.isNotBlank() }
    return normalized
}
