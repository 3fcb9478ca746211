/*
 * Enumerates twelve kinds of knowledge. Each kind carries a raw string that is its name in lower
 * camel case, such as "caseStudy".
 */
package cn.fenririx.medu.android.data

enum class KnowledgeType(val rawValue: String) {
    Concept("concept"),
    Procedure("procedure"),
    Timeline("timeline"),
    Taxonomy("taxonomy"),
    Comparison("comparison"),
    Formula("formula"),
    Code("code"),
    Vocabulary("vocabulary"),
    CaseStudy("caseStudy"),
    Troubleshooting("troubleshooting"),
    CausalChain("causalChain"),
    Proof("proof"),
}
