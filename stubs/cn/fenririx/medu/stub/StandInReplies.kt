// STAND-IN, not the real service: the AI replies of the stand-in for the Medu account and AI server
// (which cannot be had here). Nothing is canned: every reply is built from the request's own text,
// in the shapes the app's decoders read (plain text, study-card JSON, quiz-paper JSON, grading JSON,
// and a generated WAV for text-to-speech).
package cn.fenririx.medu.stub

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.sin

internal class StandInReplies {
    private class Issued(val kind: String, val answer: String, val keywords: List<String>)

    private val gson = Gson()
    private val issued = ConcurrentHashMap<String, Issued>() // question prompt -> what it expects
    private val dimensions = listOf("Fundamentals", "Application", "Reasoning", "Retention", "Transfer")

    /** Routes on the system prompt, as the app's calls differ only there. */
    fun chat(messages: List<Pair<String, String>>): String {
        val system = messages.filter { it.first == "system" }.joinToString("\n") { it.second }
        val user = messages.lastOrNull { it.first == "user" }?.second.orEmpty()
        val zh = system.any { it in '\u4e00'..'\u9fff' }
        return when {
            "学习卡片 JSON" in system || "study-card JSON" in system -> card(user)
            "交互式测验 JSON" in system || "interactive quiz JSON" in system -> quiz(user)
            "测验评分 JSON" in system || "quiz grading JSON" in system -> grading(user, zh)
            "项目状态评估" in system || "project review" in system -> review(user, zh)
            else -> teacher(user, zh)
        }
    }

    fun vision(prompt: String, imageBase64: String): String {
        val zh = prompt.any { it in '\u4e00'..'\u9fff' }
        val note = field(prompt, "用户说明", "Learner note").ifBlank { prompt.lines().lastOrNull().orEmpty() }
        val kb = Base64.getMimeDecoder().decode(imageBase64.substringAfter(",")).size / 1024
        return if (zh) "我看了你上传的图片（约 $kb KB）。你的说明是「$note」：先把关键步骤写完整，再检查每一步的依据；下一步请针对「${keywords(note).firstOrNull() ?: note}」再做一题。"
        else "I looked at your image (about $kb KB). Your note says \"$note\": write the key steps out in full and check the reason for each; next, try one more exercise on \"${keywords(note).firstOrNull() ?: note}\"."
    }

    fun speech(prompt: String, audioBase64: String, format: String): String {
        val zh = prompt.any { it in '\u4e00'..'\u9fff' }
        val note = field(prompt, "用户说明", "Learner note")
        val kb = Base64.getMimeDecoder().decode(audioBase64).size / 1024
        return if (zh) "收到你的 $format 录音（约 $kb KB）。关于「$note」：内容能听懂，语速再放慢一点；下一步把这句话分成两段，各读三遍。"
        else "I got your $format recording (about $kb KB). On \"$note\": the content comes across; slow down a little, then split the sentence in two and say each half three times."
    }

    /** A 16 kHz mono 16-bit WAV tone, 60 ms per character of the text (at most 8 s), Base64. */
    fun speechAudio(text: String): String {
        val samples = 16_000 * minOf(8_000, 60 * text.length) / 1000
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(samples) { pcm.putShort((sin(2 * PI * 440 * it / 16_000) * 8000).toInt().toShort()) }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVEfmt ".toByteArray()); putInt(16)
            putShort(1); putShort(1); putInt(16_000); putInt(32_000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(samples * 2)
        }
        val wav = ByteArrayOutputStream().apply { write(header.array()); write(pcm.array()) }.toByteArray()
        return Base64.getEncoder().encodeToString(wav)
    }

    private fun teacher(user: String, zh: Boolean): String {
        val words = keywords(user)
        val focus = words.firstOrNull() ?: user.take(40)
        return if (zh) "你问的是「${user.take(80)}」。先抓住核心：${words.take(3).joinToString("、")}。请用一句话说明「$focus」是什么，再举一个你自己的例子。"
        else "You asked about \"${user.take(80)}\". Start from the core: ${words.take(3).joinToString(", ")}. Explain \"$focus\" in one sentence, then give one example of your own."
    }

    private fun review(user: String, zh: Boolean): String {
        val project = field(user, "项目", "Project")
        val goal = field(user, "目标", "Goal")
        val level = field(user, "当前等级", "Current level")
        return if (zh) "「$project」目前处在 $level。离目标「$goal」最近的一步，是把最近练过的内容讲清楚。下一步：针对「${keywords(goal).firstOrNull() ?: goal}」做一组短练习。"
        else "\"$project\" is currently at $level. The step closest to the goal \"$goal\" is to explain what you practised recently in your own words. Next: a short set of exercises on \"${keywords(goal).firstOrNull() ?: goal}\"."
    }

    private fun card(user: String): String {
        val relation = Regex("(?:nodes: |关系：)(.+?) -> (.+?)(?:\\. Map kind|。图谱类型|$)").find(user)
        val fragment = user.substringAfter("study card:\n", user.substringAfter("学习卡片：\n", "")).substringBefore("\n\n").trim()
        val topic = relation?.let { "${it.groupValues[1]} → ${it.groupValues[2]}" }
            ?: field(user, "主题", "Topic").ifBlank { fragment.lines().first() }
        val material = field(user, "材料", "Material").ifBlank { fragment.ifBlank { relation?.value.orEmpty() } }
        val format = Regex("preferred format enum name: (\\w+)").find(user)?.groupValues?.get(1) ?: "ConceptBreakdown"
        val points = material.split(Regex("[.。;；!?！？\n]+")).map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf(topic) }
        val words = keywords("$topic $material")
        val sections = listOf(
            mapOf("title" to topic, "content" to points.first(), "type" to "KeyPoints"),
            mapOf("title" to (words.getOrNull(1) ?: topic), "content" to points.drop(1).joinToString(". ").ifBlank { "$topic: ${words.joinToString(", ")}" }, "type" to "Explanation"),
            mapOf("title" to (words.getOrNull(2) ?: "$topic ?"), "content" to "${points.last()} — ${words.take(3).joinToString(" / ")}", "type" to "Examples"),
        )
        return gson.toJson(
            mapOf(
                "title" to topic.take(60), "summary" to "$topic: ${points.first()}. ${words.take(4).joinToString(", ")}.",
                "format" to format, "knowledgeType" to "Concept", "layout" to if (format == "MindMap") "MindMap" else "StackedSections",
                "sections" to sections,
                "branches" to sections.map { mapOf("title" to it["title"], "points" to listOf(it["content"])) },
            ),
        )
    }

    private fun quiz(user: String): String {
        val topic = field(user, "主题", "Topic")
        val count = Regex("(?:exactly |总题数必须是 )(\\d+)").find(user)?.groupValues?.get(1)?.toInt() ?: 4
        val kinds = field(user, "题型顺序", "Question kind order").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val words = keywords(topic).ifEmpty { listOf(topic) }
        val questions = (0 until count).map { i ->
            val kind = kinds.getOrElse(i) { kinds.lastOrNull() ?: "ShortAnswer" }
            val word = words[i % words.size]
            val question = when (kind) {
                "MultipleChoice" -> {
                    val options = listOf("$word is part of $topic", "$word has nothing to do with $topic", "$topic is the opposite of $word", "$word replaces $topic")
                    mapOf("prompt" to "Q${i + 1}. Which statement about \"$word\" fits $topic?", "options" to options, "correctAnswer" to options[0])
                }
                "TrueFalse" -> mapOf("prompt" to "Q${i + 1}. True or false: \"$word\" belongs to $topic.", "correctAnswer" to "true")
                else -> mapOf("prompt" to "Q${i + 1}. Explain \"$word\" in $topic in your own words.", "expectedKeywords" to (words.take(3) + "example").distinct())
            }
            val prompt = question.getValue("prompt") as String
            @Suppress("UNCHECKED_CAST")
            issued[prompt] = Issued(kind, question["correctAnswer"] as String? ?: "", question["expectedKeywords"] as List<String>? ?: emptyList())
            question + mapOf(
                "kind" to kind, "focusConcept" to word, "conceptId" to word.lowercase().replace(Regex("\\W+"), "-"),
                "dimension" to dimensions[i % dimensions.size], "explanation" to "\"$word\" is one of the ideas of $topic.", "scoreWeight" to 1.0,
            )
        }
        return gson.toJson(mapOf("title" to "$topic quiz", "questions" to questions))
    }

    private fun grading(user: String, zh: Boolean): String {
        val lines = Regex("questionId=([^;]+); dimension=([^;]*); prompt=(.*?); answer=(.*)").findAll(user).toList()
        val items = lines.map { line ->
            val (id, dimension, prompt, answer) = line.destructured
            val expected = issued[prompt]
            val correctness = when {
                answer.isBlank() -> 0.0
                expected != null && expected.kind != "ShortAnswer" -> if (answer.trim().equals(expected.answer, ignoreCase = true)) 1.0 else 0.0
                else -> {
                    val wanted = expected?.keywords ?: keywords(prompt)
                    val hits = wanted.count { answer.contains(it, ignoreCase = true) }
                    minOf(1.0, 0.3 + 0.7 * hits / maxOf(1, wanted.size))
                }
            }
            Triple(id, dimension, correctness)
        }
        val right = items.count { it.third >= 0.72 }
        val score = if (items.isEmpty()) 0 else (items.sumOf { it.third } * 100 / items.size).toInt()
        return gson.toJson(
            mapOf(
                "summary" to if (zh) "${items.size} 题中 $right 题回答到位。" else "$right of ${items.size} answers are on target.",
                "overallScore" to score,
                "strengths" to items.filter { it.third >= 0.72 }.map { it.second }.distinct(),
                "gaps" to items.filter { it.third < 0.72 }.map { it.second }.distinct(),
                "items" to items.map { (id, _, c) ->
                    mapOf("questionId" to id, "correctness" to c, "reasoning" to c * 0.9, "feedback" to if (c >= 0.72) "Good." else "Look at this one again.")
                },
            ),
        )
    }

    /** The value on the line "zh：value" or "en: value". */
    private fun field(text: String, zh: String, en: String): String =
        Regex("(?m)^\\s*(?:$zh：|$en: )(.*)$").find(text)?.groupValues?.get(1)?.trim().orEmpty()

    private fun keywords(text: String): List<String> =
        text.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length > 3 || it.any { c -> c in '\u4e00'..'\u9fff' } }.distinct().take(6)
}
