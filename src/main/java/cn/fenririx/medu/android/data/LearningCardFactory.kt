/*
 * Builds LearningCard values for study topics from free text and for links between two
 * knowledge-map nodes. Free text is first sorted into a KnowledgeType by keyword matching. That
 * type picks a card format, and the body is split into points for a two-section card. Relationship
 * cards for timeline, flow and causal links come from fixed three-section templates. Tree and
 * comparison links reuse the free-text path and then override its format fields. Every card stores
 * its format's rawValue under the "renderer" render hint and gets branches from
 * legacyBranchesFromSections.
 */
package cn.fenririx.medu.android.data

object LearningCardFactory {
    /**
     * Checks the rules from top to bottom and returns the first match, so their order decides
     * ties. For example, "kotlin workflow" hits the Procedure token "workflow" before the Code
     * check runs. Matching is by substring, so a token also fires inside a longer word, such as
     * "step" in "steps". Text with no token, including an empty string, falls through to Concept.
     */
    fun knowledgeTypeFor(text: String): KnowledgeType {
        // Lowercasing makes the English tokens case-insensitive, so "Timeline" and "TIMELINE" both
        // match. Chinese tokens have no case and are unaffected by it.
        val normalized = text.lowercase()
        return when {
            normalized.containsAny(text, "timeline", "chronology", "时间线", "阶段", "历史", "发展") -> KnowledgeType.Timeline
            normalized.containsAny(text, "step", "procedure", "workflow", "流程", "步骤", "操作") -> KnowledgeType.Procedure
            normalized.containsAny(text, "compare", "versus", "difference", "对比", "区别", "异同") -> KnowledgeType.Comparison
            normalized.containsAny(text, "formula", "equation", "公式", "方程", "定理") -> KnowledgeType.Formula
            normalized.containsAny(text, "code", "kotlin", "swift", "python", "function", "class", "代码", "函数") -> KnowledgeType.Code
            normalized.containsAny(text, "vocabulary", "word", "phrase", "单词", "词汇", "表达") -> KnowledgeType.Vocabulary
            normalized.containsAny(text, "debug", "troubleshoot", "error", "排查", "故障", "报错") -> KnowledgeType.Troubleshooting
            normalized.containsAny(text, "cause", "effect", "causal", "因果", "导致", "影响") -> KnowledgeType.CausalChain
            normalized.containsAny(text, "proof", "derive", "证明", "推导") -> KnowledgeType.Proof
            normalized.containsAny(text, "case", "example", "案例") -> KnowledgeType.CaseStudy
            normalized.containsAny(text, "taxonomy", "classification", "分类", "层级") -> KnowledgeType.Taxonomy
            else -> KnowledgeType.Concept
        }
    }

    /**
     * Builds a free-text card. The trimmed topic becomes the title, and the knowledge type is
     * detected from the topic and source text together, so a keyword in either one decides the
     * format and section headings.
     */
    fun createCard(
        topic: String,
        sourceText: String,
        language: AppLanguage
    ): LearningCard {
        // A blank or whitespace-only topic is replaced by the default title that language.text
        // returns for this pair of strings.
        val normalizedTopic = topic.trim().ifBlank { language.text("学习卡片", "Study Card") }
        // Classification uses the raw sourceText before the fallback body below is applied. With
        // blank source text, only the topic decides the type.
        val type = knowledgeTypeFor("$normalizedTopic $sourceText")
        // Each KnowledgeType maps to exactly one format. This when expression has no else branch,
        // so a new KnowledgeType value will not compile until it gets a branch here.
        val format = when (type) {
            KnowledgeType.Procedure -> LearningCardFormat.Procedure
            KnowledgeType.Timeline -> LearningCardFormat.Timeline
            KnowledgeType.Taxonomy -> LearningCardFormat.Taxonomy
            KnowledgeType.Comparison -> LearningCardFormat.Comparison
            KnowledgeType.Formula -> LearningCardFormat.Formula
            KnowledgeType.Code -> LearningCardFormat.CodeWalkthrough
            KnowledgeType.Vocabulary -> LearningCardFormat.Vocabulary
            KnowledgeType.CaseStudy -> LearningCardFormat.CaseStudy
            KnowledgeType.Troubleshooting -> LearningCardFormat.Troubleshooting
            KnowledgeType.CausalChain -> LearningCardFormat.CausalChain
            KnowledgeType.Proof -> LearningCardFormat.Proof
            KnowledgeType.Concept -> LearningCardFormat.ConceptBreakdown
        }
        // Blank source text is replaced with a generic body, so the key-points section and the
        // summary still have content.
        val body = sourceText.trim().ifBlank {
            language.text(
                "围绕这个主题整理关键概念、常见误区和下一步练习。",
                "Key concepts, common traps, and next practice steps."
            )
        }
        val sections = buildSections(type, normalizedTopic, body, language)
        // The summary keeps at most the first 360 characters of the body. The layout comes from
        // the chosen format, and the branches are built from the sections with the normalized
        // topic passed in.
        return LearningCard(
            title = normalizedTopic,
            summary = body.take(360),
            format = format,
            knowledgeType = type,
            sections = sections,
            branches = legacyBranchesFromSections(sections, normalizedTopic),
            layout = defaultLayoutForFormat(format),
            renderHints = mapOf("renderer" to format.rawValue)
        )
    }

    /**
     * Builds a card that describes the link from sourceTitle to targetTitle. The three template
     * kinds share one shape: a KeyPoints section about the source, an Explanation section about
     * the bridge, then a third section about the target or about failure points. Each part's text
     * is given in Chinese and English to language.text.
     */
    fun relationshipCard(
        sourceTitle: String,
        targetTitle: String,
        mapKind: KnowledgeMapKind,
        language: AppLanguage
    ): LearningCard {
        // This "source -> target" string is passed to legacyBranchesFromSections in each template
        // branch. For tree and comparison links it also becomes the card title through createCard.
        val topic = "$sourceTitle -> $targetTitle"
        return when (mapKind) {
            KnowledgeMapKind.Timeline -> {
                val sections = listOf(
                    LearningCardSection(
                        title = language.text("前一节点", "Earlier Milestone"),
                        content = listOf(
                            language.text("$sourceTitle 是这段变化的起点。", "$sourceTitle is the starting milestone in this transition."),
                            language.text("理解它的背景，才能看清后续演变。", "Its background explains why the later shift became possible.")
                        ).joinToString("\n"),
                        type = LearningCardSectionType.KeyPoints
                    ),
                    LearningCardSection(
                        title = language.text("过渡过程", "Transition Process"),
                        content = listOf(
                            language.text(
                                "关键要解释的是：$sourceTitle 之后发生了哪些变化，才推进到 $targetTitle。",
                                "Explain which changes after $sourceTitle moved the sequence toward $targetTitle."
                            ),
                            language.text("把中间阶段、触发条件和转折点拆开讲。", "Break the transition into intermediate stages, triggers, and turning points.")
                        ).joinToString("\n"),
                        type = LearningCardSectionType.Explanation
                    ),
                    LearningCardSection(
                        title = language.text("后一节点", "Later Milestone"),
                        content = listOf(
                            language.text("$targetTitle 是这段推进的结果节点。", "$targetTitle is the resulting milestone of this transition."),
                            language.text("说明它相对前一节点到底新了什么。", "State what became meaningfully different compared with the earlier node.")
                        ).joinToString("\n"),
                        type = LearningCardSectionType.Examples
                    )
                )
                LearningCard(
                    title = language.text("时间节点过渡：$sourceTitle 到 $targetTitle", "Timeline Transition: $sourceTitle to $targetTitle"),
                    summary = language.text(
                        "这张卡片解释 $sourceTitle 如何一步步推进到 $targetTitle。",
                        "This card explains how $sourceTitle progressed into $targetTitle."
                    ),
                    format = LearningCardFormat.Timeline,
                    knowledgeType = KnowledgeType.Timeline,
                    sections = sections,
                    branches = legacyBranchesFromSections(sections, topic),
                    layout = CardLayout.Timeline,
                    renderHints = mapOf("renderer" to LearningCardFormat.Timeline.rawValue)
                )
            }
            // Flow links are rendered as a Procedure card with the FlowSteps layout. The third
            // section is Notes rather than Examples because it lists handoff failures instead of
            // describing the target node.
            KnowledgeMapKind.Flow -> {
                val sections = listOf(
                    LearningCardSection(
                        title = language.text("前一步", "Previous Step"),
                        content = listOf(
                            language.text("$sourceTitle 提供了进入下一步的条件或输出。", "$sourceTitle provides the condition or output needed for the next step."),
                            language.text("先说清这一环到底产出了什么。", "Clarify what this step actually produces.")
                        ).joinToString("\n"),
                        type = LearningCardSectionType.KeyPoints
                    ),
                    LearningCardSection(
                        title = language.text("推进过程", "Process Bridge"),
                        content = listOf(
                            language.text("重点是解释从 $sourceTitle 到 $targetTitle 中间的动作、判断和检查点。", "Explain the actions, decisions, and checkpoints between $sourceTitle and $targetTitle."),
                            language.text("不要只给结论，要把顺序讲清楚。", "Do not skip straight to the result; make the sequence explicit.")
                        ).joinToString("\n"),
                        type = LearningCardSectionType.Explanation
                    ),
                    LearningCardSection(
                        title = language.text("容易卡住的地方", "Typical Failure Points"),
                        content = listOf(
                            language.text("如果这一步接不上，通常是前一步输出不完整或判断条件遗漏。", "If this handoff fails, the usual issue is incomplete output or a missed condition."),
                            language.text("把最常见的断点说出来。", "Call out the most common breakpoints in the handoff.")
                        ).joinToString("\n"),
                        type = LearningCardSectionType.Notes
                    )
                )
                LearningCard(
                    title = language.text("流程过渡：$sourceTitle 到 $targetTitle", "Flow Transition: $sourceTitle to $targetTitle"),
                    summary = language.text("这张卡片解释 $sourceTitle 如何推进到 $targetTitle。", "This card explains how $sourceTitle leads into $targetTitle."),
                    format = LearningCardFormat.Procedure,
                    knowledgeType = KnowledgeType.Procedure,
                    sections = sections,
                    branches = legacyBranchesFromSections(sections, topic),
                    layout = CardLayout.FlowSteps,
                    renderHints = mapOf("renderer" to LearningCardFormat.Procedure.rawValue)
                )
            }
            KnowledgeMapKind.Causal -> {
                val sections = listOf(
                    LearningCardSection(
                        title = language.text("起因节点", "Cause Node"),
                        content = listOf(
                            language.text("$sourceTitle 是触发后续变化的前置原因。", "$sourceTitle is the upstream cause that starts the later change."),
                            language.text("先说清它为什么足以产生影响。", "Explain why it is strong enough to create downstream impact.")
                        ).joinToString("\n"),
                        type = LearningCardSectionType.KeyPoints
                    ),
                    LearningCardSection(
                        title = language.text("中间机制", "Intermediate Mechanism"),
                        content = listOf(
                            language.text("核心是把 $sourceTitle 如何一步步传导到 $targetTitle 讲清楚。", "The core task is to explain how $sourceTitle propagates step by step into $targetTitle."),
                            language.text("把变量变化、条件成立和关键环节拆开说明。", "Separate the variable changes, enabling conditions, and critical links.")
                        ).joinToString("\n"),
                        type = LearningCardSectionType.Explanation
                    ),
                    LearningCardSection(
                        title = language.text("结果节点", "Effect Node"),
                        content = listOf(
                            language.text("$targetTitle 是这条因果链上的后继结果。", "$targetTitle is the downstream result on this causal chain."),
                            language.text("说明它与起因之间不是直接跳跃，而是机制推动。", "Make clear that it is reached through mechanism, not by a direct leap.")
                        ).joinToString("\n"),
                        type = LearningCardSectionType.Examples
                    )
                )
                LearningCard(
                    title = language.text("因果过渡：$sourceTitle 到 $targetTitle", "Causal Transition: $sourceTitle to $targetTitle"),
                    summary = language.text(
                        "这张卡片解释 $sourceTitle 为什么会一步步导致 $targetTitle。",
                        "This card explains why $sourceTitle gradually leads to $targetTitle."
                    ),
                    format = LearningCardFormat.CausalChain,
                    knowledgeType = KnowledgeType.CausalChain,
                    sections = sections,
                    branches = legacyBranchesFromSections(sections, topic),
                    layout = CardLayout.CausalChain,
                    renderHints = mapOf("renderer" to LearningCardFormat.CausalChain.rawValue)
                )
            }
            // Tree and comparison links share this path. createCard classifies the generated
            // sentence together with the "source -> target" topic, so the sections depend on the
            // type it detects. For example, the primary heading becomes Steps if a title contains
            // "step" and no earlier rule matches. copy then replaces only format, knowledgeType,
            // layout and renderHints, and keeps the sections and branches built for the detected
            // type.
            KnowledgeMapKind.Tree, KnowledgeMapKind.Comparison -> createCard(
                topic = topic,
                sourceText = language.text(
                    "解释 $sourceTitle 与 $targetTitle 之间的知识关系、过渡条件和容易误解的地方。",
                    "Explain the knowledge relationship, transition conditions, and common misunderstandings between $sourceTitle and $targetTitle."
                ),
                language = language
            ).copy(
                format = LearningCardFormat.ConceptBreakdown,
                knowledgeType = KnowledgeType.Concept,
                layout = CardLayout.StackedSections,
                renderHints = mapOf("renderer" to LearningCardFormat.ConceptBreakdown.rawValue)
            )
        }
    }

    /**
     * Produces exactly two sections: the body as KeyPoints under a heading chosen by type, then a
     * fixed Notes section that starts with the topic.
     */
    private fun buildSections(
        type: KnowledgeType,
        topic: String,
        body: String,
        language: AppLanguage
    ): List<LearningCardSection> {
        // Only five types get their own heading. The rest, including Comparison and Proof, share
        // the Key Points heading.
        val primaryTitle = when (type) {
            KnowledgeType.Procedure -> language.text("步骤", "Steps")
            KnowledgeType.Timeline -> language.text("阶段", "Stages")
            KnowledgeType.Formula -> language.text("公式含义", "Formula Meaning")
            KnowledgeType.Code -> language.text("代码要点", "Code Points")
            KnowledgeType.Vocabulary -> language.text("词义与用法", "Meaning & Usage")
            else -> language.text("关键点", "Key Points")
        }
        return listOf(
            LearningCardSection(title = primaryTitle, content = splitIntoPoints(body), type = LearningCardSectionType.KeyPoints),
            LearningCardSection(
                title = language.text("老师提示", "Teacher Note"),
                content = "$topic: ${language.text("先抓结构，再做练习验证。", "Learn the structure first, then verify with practice.")}",
                type = LearningCardSectionType.Notes
            )
        )
    }

    /**
     * Turns the body into newline-separated points. Text that already has two or more non-blank
     * lines keeps those lines, with leading bullet markers stripped. Otherwise the text is
     * flattened to one line and returned as it is when it is at most 120 characters long.
     */
    private fun splitIntoPoints(text: String): String {
        // trimStart removes any run of leading bullet characters, so "-- item" and "• item" both
        // become "item" after the surrounding trims.
        val lines = text.lineSequence()
            .map { it.trim().trimStart('•', '-', '*').trim() }
            .filter { it.isNotBlank() }
            .toList()
        if (lines.size > 1) return lines.joinToString("\n")
        // This single-line path works from the original text, not from the cleaned lines, so a
        // lone "- item" keeps its marker. Blank lines around a single line of content turn into
        // spaces, which trim then removes.
        val singleLine = text.replace("\n", " ").trim()
        if (singleLine.length <= 120) return singleLine
        // Long single-line text is cut into three bullet points.
        val chunkSize = kotlin.math.ceil(singleLine.length / 3.0).toInt()
        return singleLine.chunked(chunkSize).joinToString("\n") { "• ${it.trim()}" }
    }

    // Receiver is the lowercased text; tokens are also matched against the original text.
    private fun String.containsAny(original: String, vararg tokens: String): Boolean {
        // Stops at the first token that matches. Each token is lowercased before it is compared
        // with the lowercased receiver, so a token written with capitals would still match there.
        return tokens.any { token ->
            contains(token.lowercase()) || original.contains(token)
        }
    }
}
