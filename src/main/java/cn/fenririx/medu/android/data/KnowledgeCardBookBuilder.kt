/*
 * Turns a learning card into an ordered list of book pages. First comes a cover page listing every
 * displayed section title, then one page per section. A summary page follows only when the card
 * has no sections but has a non-blank summary. Each section page shows either code with a guessed
 * language or prose split into lines, depending on the section type and card format.
 */
package cn.fenririx.medu.android.data

import java.util.Locale

object KnowledgeCardBookBuilder {
    fun buildPages(card: LearningCard, language: AppLanguage): List<KnowledgeCardBookPage> {
        val sections = card.displayedSections()
        val summary = card.summary.trim()
        val pages = mutableListOf(
            KnowledgeCardBookPage(
                id = "cover-${card.id}",
                eyebrow = card.format.localized(language),
                title = card.title,
                subtitle = summary.ifBlank { null },
                iconName = iconNameFor(card.knowledgeType),
                lines = sections.mapIndexed { index, section ->
                    KnowledgeCardBookLine(
                        id = "cover-section-${section.id}",
                        marker = (index + 1).toString(),
                        text = section.title.trim().ifBlank { language.text("小节 ${index + 1}", "Section ${index + 1}") },
                    )
                },
            ),
        )

        sections.forEachIndexed { index, section ->
            val content = section.content.trim()
            // A section counts as code if its type is Code, or if the card is a code walkthrough
            // and its text has a code marker. For example, a Notes section containing "{" in such
            // a card is shown as code.
            val codeLike = section.type == LearningCardSectionType.Code ||
                (card.format == LearningCardFormat.CodeWalkthrough && looksLikeCode(content))
            pages += KnowledgeCardBookPage(
                id = "section-${section.id}",
                eyebrow = language.text("第 ${index + 1} 页", "Page ${index + 1}"),
                title = section.title.trim().ifBlank { language.text("第 ${index + 1} 页", "Page ${index + 1}") },
                iconName = iconNameFor(section.type),
                lines = if (codeLike) emptyList() else contentLines(sectionId = section.id, content = content),
                code = content.takeIf { codeLike && it.isNotBlank() },
                codeLanguage = if (codeLike) detectCodeLanguage(content) else null,
            )
        }

        // A size of 1 means only the cover was added, that is, the card has no displayed sections,
        // so the summary gets its own page.
        if (pages.size == 1 && summary.isNotBlank()) {
            pages += KnowledgeCardBookPage(
                id = "summary-${card.id}",
                eyebrow = language.text("摘要", "Summary"),
                title = language.text("核心摘要", "Core Summary"),
                iconName = "text",
                lines = listOf(KnowledgeCardBookLine(id = "summary-line-${card.id}", text = summary)),
            )
        }

        return pages
    }

    private fun contentLines(sectionId: String, content: String): List<KnowledgeCardBookLine> {
        val lines = content
            .lineSequence()
            .map { it.trim().trimStart('•', '-', '*').trim() }
            .filter { it.isNotBlank() }
            .mapIndexed { index, line ->
                KnowledgeCardBookLine(id = "section-$sectionId-line-$index", text = line)
            }
            .toList()
        // Reached when every line is blank after stripping. Content made only of bullets, such as
        // "-", is kept as one line, while blank content yields no lines.
        return lines.ifEmpty {
            content
                .takeIf { it.isNotBlank() }
                ?.let { listOf(KnowledgeCardBookLine(id = "section-$sectionId-line-0", text = it.trim())) }
                ?: emptyList()
        }
    }

    private fun iconNameFor(type: KnowledgeType): String {
        return when (type) {
            KnowledgeType.Concept, KnowledgeType.Vocabulary -> "book"
            KnowledgeType.Procedure -> "list"
            KnowledgeType.Timeline -> "timeline"
            KnowledgeType.Taxonomy -> "grid"
            KnowledgeType.Comparison -> "compare"
            KnowledgeType.CausalChain -> "branch"
            KnowledgeType.Formula -> "function"
            KnowledgeType.Code -> "code"
            KnowledgeType.Proof -> "check"
            KnowledgeType.CaseStudy -> "case"
            KnowledgeType.Troubleshooting -> "wrench"
        }
    }

    private fun iconNameFor(type: LearningCardSectionType): String {
        return when (type) {
            LearningCardSectionType.Vocabulary -> "book"
            LearningCardSectionType.Formula -> "function"
            LearningCardSectionType.Examples -> "case"
            LearningCardSectionType.Code -> "code"
            LearningCardSectionType.KeyPoints -> "list"
            LearningCardSectionType.Explanation, LearningCardSectionType.Notes, LearningCardSectionType.Custom -> "text"
        }
    }

    /**
     * Braces and keyword prefixes are matched case-sensitively, but the language names match in
     * any case.
     */
    private fun looksLikeCode(code: String): Boolean {
        val lower = code.lowercase(Locale.ROOT)
        val markers = listOf("{", "}", "fun ", "class ", "return ")
        return markers.any { code.contains(it) } || listOf("swift", "kotlin", "python").any { lower.contains(it) }
    }

    private fun detectCodeLanguage(code: String): String? {
        val lower = code.lowercase(Locale.ROOT)
        // Checks run in order and stop at the first hit, so text with both "fun " and "def " is
        // tagged kotlin. No match gives null.
        return when {
            lower.contains("fun ") || lower.contains("val ") || lower.contains("kotlin") -> "kotlin"
            lower.contains("func ") || lower.contains("let ") || lower.contains("swift") -> "swift"
            lower.contains("def ") || lower.contains("python") -> "python"
            else -> null
        }
    }
}
