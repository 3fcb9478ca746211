/*
 * Builds a fixed tutor reply that echoes the user's topic, handing both the Chinese and English
 * wording to language.text.
 */
package cn.fenririx.medu.android.data

object TeacherResponseBuilder {
    fun reply(project: LearningProject, userText: String, language: AppLanguage): String {
        // Takes at most 36 characters; if those are blank, even when later text is not, the
        // project title is used.
        val topic = userText.take(36).ifBlank { project.title }
        return language.text(
            "我先抓住你这句里的核心：$topic。现在最值得做的是把它拆成“概念、例子、练习”三层。先用自己的话解释一次，再做一个最小练习；如果你愿意，我下一条可以直接帮你生成学习卡片或认知图谱。",
            "The core of your message is: $topic. The useful move now is to split it into concept, example, and practice. Explain it once in your own words, then do one tiny exercise. I can generate a study card or cognitive map next."
        )
    }
}
