/*
 * Lists the kinds of evidence source, each paired with a fixed string in rawValue.
 */
package cn.fenririx.medu.android.data

enum class EvidenceSource(val rawValue: String) {
    Diagnostic("diagnostic"),
    Quiz("quiz"),
    Conversation("conversation"),
    ImageAssessment("imageAssessment"),
    VoiceAssessment("voiceAssessment")
}
