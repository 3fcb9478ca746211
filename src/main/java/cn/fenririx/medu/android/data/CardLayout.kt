/*
 * Lists the card layout styles, each with the raw string used to store it.
 */
package cn.fenririx.medu.android.data

enum class CardLayout(val rawValue: String) {
    MindMap("mindMap"),
    StackedSections("stackedSections"),
    FlowSteps("flowSteps"),
    Timeline("timeline"),
    TaxonomyTree("taxonomyTree"),
    ComparisonGrid("comparisonGrid"),
    CausalChain("causalChain"),
    ProofSteps("proofSteps");
}
