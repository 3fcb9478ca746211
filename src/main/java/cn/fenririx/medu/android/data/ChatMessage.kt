package cn.fenririx.medu.android.data

import java.util.UUID

/** 码簿对话消息。 */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: ChatRole,
    val content: String,
    val createdAt: Long = System.currentTimeMillis(),
    val card: LearningCard? = null,
    /** 图片，base64 编码。 */
    val imageBase64: String? = null,
    /** 录音，base64 编码。 */
    val audioBase64: String? = null,
    val audioFormat: String? = null,
    val audioDurationMillis: Long? = null
)
