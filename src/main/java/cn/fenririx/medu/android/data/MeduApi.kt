/*
 * Talks to a JSON-over-HTTP backend for guest and email-code sign-in, wallet lookups and AI chat,
 * image, speech and text-to-speech calls. Every public call goes through the private request
 * helper. It adds app and bearer headers, runs the call synchronously on the shared OkHttp client,
 * and turns any status outside the caller's allowed set into a MeduApiException. Sign-in takes two
 * steps: a start call returns an AuthChallenge, and its challengeId goes to the matching verify
 * call, which returns the session token. The best-effort AI methods first swap the account token
 * for an AI session token, and fall back to the older chat endpoint when that path fails or
 * returns blank text.
 */
package cn.fenririx.medu.android.data

import android.content.Context
import android.provider.Settings
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Builds the id from ANDROID_ID, or from "local" when that value is missing or blank, so both
 * cases share the prefix; for example, an ANDROID_ID of abc gives medu-android-abc.
 */
fun stableAndroidDeviceId(context: Context): String {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        ?.takeIf { it.isNotBlank() }
        ?: "local"
    return "medu-android-$androidId"
}

/**
 * Reads a required field. When the field is absent, JSON null or unreadable as a string, it throws
 * MeduApiException with status 500, so a malformed body surfaces like a server error.
 */
internal fun JsonObject.string(name: String): String =
    optionalString(name) ?: throw MeduApiException(500, "Missing $name")

/**
 * Returns null instead of throwing for a missing key, a JSON null, or an element Gson can't read
 * as a string, such as an object; numbers and booleans come back in string form.
 */
internal fun JsonObject.optionalString(name: String): String? {
    val element = get(name) ?: return null
    if (element.isJsonNull) return null
    return runCatching { element.asString }.getOrNull()
}

/**
 * Follows the same lenient rules as optionalString: a numeric string such as "42" parses to 42,
 * while a non-numeric string yields null instead of an exception.
 */
internal fun JsonObject.optionalLong(name: String): Long? {
    val element = get(name) ?: return null
    if (element.isJsonNull) return null
    return runCatching { element.asLong }.getOrNull()
}

/**
 * Holds the HTTP status, or 500/502 when the client rejects the body itself; request() fills the
 * message from the response body when it can.
 */
class MeduApiException(val status: Int, override val message: String) : Exception(message)

/**
 * baseUrl loses its trailing slashes so it joins cleanly with paths that start with a slash. The
 * client allows 15 seconds to connect and 90 to read or write. All calls block the calling thread,
 * so on Android they must run off the main thread.
 */
class MeduApi(
    private val gson: Gson,
    private val baseUrl: String = (System.getProperty("medu.api.baseUrl") ?: "https://www.learning-cloud.example").trimEnd('/'),
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Creates a guest session keyed only by deviceId, for example the value from
     * stableAndroidDeviceId; the session type is guest when the response omits sessionType.
     */
    fun startGuest(deviceId: String): AccountSessionSnapshot {
        val json = request(
            path = "/api/auth/guest",
            method = "POST",
            token = null,
            body = jsonObjectOf("deviceId" to deviceId),
            allowed = setOf(200, 201)
        )
        return parseSession(json, fallbackType = "guest")
    }

    fun startLogin(email: String, password: String): AuthChallenge {
        val normalizedEmail = email.trim().lowercase(Locale.US)
        val json = request(
            path = "/api/auth/login/start",
            method = "POST",
            token = null,
            body = jsonObjectOf(
                "email" to normalizedEmail,
                "password" to password
            ),
            allowed = setOf(200, 202)
        )
        // challengeId is required and throws if absent; message is optional text for display.
        return AuthChallenge(
            challengeId = json.string("challengeId"),
            email = normalizedEmail,
            message = json.optionalString("message")
        )
    }

    /**
     * A blank or null nickname is sent as an explicit JSON null through jsonObjectOf's null
     * branch, never as an empty string.
     */
    fun startRegister(email: String, password: String, nickname: String?): AuthChallenge {
        val normalizedEmail = email.trim().lowercase(Locale.US)
        val json = request(
            path = "/api/auth/register/start",
            method = "POST",
            token = null,
            body = jsonObjectOf(
                "email" to normalizedEmail,
                "password" to password,
                "nickname" to nickname?.takeIf { it.isNotBlank() }
            ),
            allowed = setOf(200, 202)
        )
        return AuthChallenge(
            challengeId = json.string("challengeId"),
            email = normalizedEmail,
            message = json.optionalString("message")
        )
    }

    /**
     * The code is trimmed before sending, and only 200 counts as success here, while
     * verifyRegister also accepts 201.
     */
    fun verifyLogin(challengeId: String, code: String): AccountSessionSnapshot {
        val json = request(
            path = "/api/auth/login/verify",
            method = "POST",
            token = null,
            body = jsonObjectOf(
                "challengeId" to challengeId,
                "code" to code.trim()
            ),
            allowed = setOf(200)
        )
        return parseSession(json, fallbackType = "user")
    }

    fun verifyRegister(challengeId: String, code: String): AccountSessionSnapshot {
        val json = request(
            path = "/api/auth/register/verify",
            method = "POST",
            token = null,
            body = jsonObjectOf(
                "challengeId" to challengeId,
                "code" to code.trim()
            ),
            allowed = setOf(200, 201)
        )
        return parseSession(json, fallbackType = "user")
    }

    fun getSession(token: String): AccountSessionSnapshot {
        val json = request(
            path = "/api/auth/me",
            method = "GET",
            token = token,
            body = null,
            allowed = setOf(200)
        )
        // tokenOverride makes parseSession keep the caller's token, so the response needs no token
        // field; a missing sessionType falls back to user.
        return parseSession(json, tokenOverride = token, fallbackType = json.optionalString("sessionType") ?: "user")
    }

    fun bootstrap(token: String): WalletSnapshot {
        // Sends {} as the body; parseWallet accepts the wallet either nested under wallet or at
        // the top level.
        val json = request("/api/bootstrap", "POST", token, JsonObject(), setOf(200))
        return parseWallet(json)
    }

    fun getWallet(token: String): WalletSnapshot {
        val json = request("/api/wallet", "GET", token, null, setOf(200))
        return parseWallet(json)
    }

    /**
     * The returned token authorizes chatCompletion and the assessment and speech calls; expiresAt
     * is passed through unparsed.
     */
    fun aiSession(token: String): AiSessionToken {
        val json = request("/api/ai/session", "POST", token, JsonObject(), setOf(200, 201))
        return AiSessionToken(
            token = json.string("token"),
            expiresAt = json.optionalString("expiresAt")
        )
    }

    fun chatCompletion(
        sessionToken: String,
        model: String,
        messages: List<LlmMessage>
    ): String {
        // Serializing a map through gson turns the messages list into an array of role/content
        // objects.
        val json = request(
            path = "/api/ai/chat/completions",
            method = "POST",
            token = sessionToken,
            body = gson.toJsonTree(
                mapOf(
                    "model" to model,
                    "messages" to messages.map { mapOf("role" to it.role, "content" to it.content) },
                    "temperature" to 0.5
                )
            ).asJsonObject,
            allowed = setOf(200)
        )
        // Checks three shapes in order: a top-level text field, a top-level content field, then
        // choices[0].message.content, else an empty string. A text field that is present but blank
        // still wins and yields an empty string.
        return when {
            json.optionalString("text") != null -> json.optionalString("text")!!.trim()
            json.optionalString("content") != null -> json.optionalString("content")!!.trim()
            else -> json["choices"]
                ?.asJsonArray
                ?.firstOrNull()
                ?.asJsonObject
                ?.get("message")
                ?.asJsonObject
                ?.optionalString("content")
                ?.trim()
                .orEmpty()
        }
    }

    // Tries the session-token endpoint first and falls back to the legacy chat endpoint.
    fun chatCompletionBestEffort(
        accountToken: String,
        model: String,
        messages: List<LlmMessage>
    ): String {
        // Any failure to get the AI session token, exceptions included, is swallowed, so control
        // moves on to the legacy endpoint.
        val sessionToken = runCatching { aiSession(accountToken).token }.getOrNull()
        if (!sessionToken.isNullOrBlank()) {
            val structuredReply = runCatching {
                chatCompletion(
                    sessionToken = sessionToken,
                    model = model,
                    messages = messages
                )
            }.getOrNull()
            // A blank reply also counts as a failure, so an empty answer on the session path leads
            // to one more legacy request.
            if (!structuredReply.isNullOrBlank()) return structuredReply
        }

        // The legacy call is not wrapped in runCatching, so its MeduApiException or network error
        // reaches the caller.
        return legacyChatCompletion(
            accountToken = accountToken,
            model = model,
            messages = messages
        )
    }

    /**
     * Uses the same two-stage fallback as chatCompletionBestEffort, but for an image; mimeType
     * reaches only the session path, because legacyVisionAssessment sends the base64 without it.
     */
    fun imageAssessmentBestEffort(
        accountToken: String,
        prompt: String,
        imageBase64: String,
        mimeType: String = "image/jpeg"
    ): String {
        val sessionToken = runCatching { aiSession(accountToken).token }.getOrNull()
        if (!sessionToken.isNullOrBlank()) {
            val structuredReply = runCatching {
                imageAssessment(
                    sessionToken = sessionToken,
                    prompt = prompt,
                    imageBase64 = imageBase64,
                    mimeType = mimeType
                )
            }.getOrNull()
            if (!structuredReply.isNullOrBlank()) return structuredReply
        }

        return legacyVisionAssessment(
            accountToken = accountToken,
            prompt = prompt,
            imageBase64 = imageBase64
        )
    }

    fun imageAssessment(
        sessionToken: String,
        prompt: String,
        imageBase64: String,
        mimeType: String = "image/jpeg"
    ): String {
        val json = request(
            path = "/api/ai/vision/assessment",
            method = "POST",
            token = sessionToken,
            body = jsonObjectOf(
                "model" to "qwen3-vl-plus",
                "prompt" to prompt,
                "imageBase64" to imageBase64,
                "mimeType" to mimeType
            ),
            allowed = setOf(200)
        )
        // Prefers a top-level text field, even when it is blank, then choices[0].message.content,
        // else an empty string; unlike chatCompletion, there is no top-level content fallback.
        return json.optionalString("text")?.trim()
            ?: json["choices"]
                ?.asJsonArray
                ?.firstOrNull()
                ?.asJsonObject
                ?.get("message")
                ?.asJsonObject
                ?.optionalString("content")
                ?.trim()
                .orEmpty()
    }

    /**
     * Sends audio as base64 with its format label, and parses the reply with the same
     * text-then-choices rule as imageAssessment.
     */
    fun speechAssessment(
        sessionToken: String,
        prompt: String,
        audioBase64: String,
        format: String
    ): String {
        val json = request(
            path = "/api/ai/speech/assessment",
            method = "POST",
            token = sessionToken,
            body = jsonObjectOf(
                "model" to "qwen3-omni-flash",
                "prompt" to prompt,
                "audioBase64" to audioBase64,
                "format" to format
            ),
            allowed = setOf(200)
        )
        return json.optionalString("text")?.trim()
            ?: json["choices"]
                ?.asJsonArray
                ?.firstOrNull()
                ?.asJsonObject
                ?.get("message")
                ?.asJsonObject
                ?.optionalString("content")
                ?.trim()
                .orEmpty()
    }

    @Throws(MeduApiException::class)
    fun synthesizeSpeech(
        sessionToken: String,
        text: String,
        speechLanguage: ProjectSpeechLanguage
    ): ByteArray {
        val json = request(
            path = "/api/ai/tts",
            method = "POST",
            token = sessionToken,
            body = jsonObjectOf(
                "model" to "qwen-tts",
                "text" to text.trim(),
                "voice" to "Cherry",
                "language" to speechLanguage.qwenLanguageType
            ),
            allowed = setOf(200)
        )
        // Searches five layouts in order: audioBase64, audio_base64, audioData, output.audio_data,
        // then output.audio.data. The takeIf guards skip an output or audio value that is not an
        // object instead of throwing.
        val rawAudio = json.optionalString("audioBase64")
            ?: json.optionalString("audio_base64")
            ?: json.optionalString("audioData")
            ?: json.get("output")
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.optionalString("audio_data")
            ?: json.get("output")
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.get("audio")
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.optionalString("data")
        // Drops a data-URI prefix such as "data:audio/wav;base64," if present.
        val content = rawAudio.orEmpty().substringAfter(",", rawAudio.orEmpty()).trim()
        // substringAfter returns the whole string when there is no comma, so plain base64 passes
        // through unchanged. A blank result means none of the five fields held data.
        if (content.isBlank()) {
            throw MeduApiException(500, "No audio data")
        }
        // The basic decoder rejects line breaks and characters outside the standard alphabet with
        // IllegalArgumentException, not MeduApiException.
        return Base64.getDecoder().decode(content)
    }

    private fun legacyChatCompletion(
        accountToken: String,
        model: String,
        messages: List<LlmMessage>
    ): String {
        // The first system-role message, matched without regard to case, becomes the separate
        // systemPrompt field; a built-in teacher prompt is used when there is none.
        val systemPrompt = messages
            .firstOrNull { it.role.equals("system", ignoreCase = true) }
            ?.content
            ?: "You are Medu's long-term AI teacher. Reply naturally and concretely."
        // Every system message is removed, even those after the first, and an empty remainder
        // becomes one blank user message, so the messages array is never empty.
        val conversationMessages = messages
            .filterNot { it.role.equals("system", ignoreCase = true) }
            .ifEmpty { listOf(LlmMessage(role = "user", content = "")) }
        // appId goes in the body as well as in the x-app-id header, and max_tokens is fixed at
        // 900.
        val json = request(
            path = "/api/ai/chat",
            method = "POST",
            token = accountToken,
            body = gson.toJsonTree(
                mapOf(
                    "appId" to "medu",
                    "model" to model,
                    "messages" to conversationMessages.map { mapOf("role" to it.role, "content" to it.content) },
                    "systemPrompt" to systemPrompt,
                    "temperature" to 0.5,
                    "max_tokens" to 900
                )
            ).asJsonObject,
            allowed = setOf(200)
        )
        return aiText(json)
    }

    private fun legacyVisionAssessment(
        accountToken: String,
        prompt: String,
        imageBase64: String
    ): String {
        // The prompt is sent twice, as the single user message and as visionPrompt, with the image
        // as a one-element visionImages list.
        val json = request(
            path = "/api/ai/chat",
            method = "POST",
            token = accountToken,
            body = gson.toJsonTree(
                mapOf(
                    "appId" to "medu",
                    "messages" to listOf(
                        mapOf(
                            "role" to "user",
                            "content" to prompt
                        )
                    ),
                    "systemPrompt" to "You are Medu's vision-capable teacher. Use the image analysis to assess the learner's work naturally.",
                    "temperature" to 0.35,
                    "max_tokens" to 1000,
                    "visionImages" to listOf(imageBase64),
                    "visionPrompt" to prompt
                )
            ).asJsonObject,
            allowed = setOf(200)
        )
        // aiText also reads a message field, which the session-path parsers do not.
        return aiText(json)
    }

    private fun request(
        path: String,
        method: String,
        token: String?,
        body: JsonObject?,
        allowed: Set<Int>
    ): JsonObject {
        // The URL is plain concatenation, so every path must start with a slash.
        val builder = Request.Builder()
            .url("$baseUrl$path")
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("x-app-id", "medu")
        // A null or blank token leaves out the Authorization header; the guest and auth
        // start/verify calls pass null.
        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        // GET sends no body. Every other method gets a JSON body, with null replaced by {},
        // because OkHttp rejects a POST without a body.
        if (method == "GET") {
            builder.get()
        } else {
            val payload = (body ?: JsonObject()).toString()
            builder.method(method, payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
        }

        // use closes the response on every path, including the throws below. The body is read
        // before the status check so that error messages can come from it.
        client.newCall(builder.build()).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            // null here means the payload was non-blank but not a JSON object.
            val json = parseResponseObject(payload)
            // The message comes from the body's message field, then its error field, then the text
            // HTTP plus the code. For example, a 401 with an empty body gives "HTTP 401", because
            // blank payloads parse to an empty object.
            if (response.code !in allowed) {
                throw MeduApiException(
                    status = response.code,
                    message = json?.optionalString("message")
                        ?: json?.optionalString("error")
                        ?: "HTTP ${response.code}"
                )
            }
            // Reached only for allowed statuses. A success body that is not an object becomes 502,
            // while an empty success body becomes {}, which later string() reads reject with 500.
            return json ?: throw MeduApiException(502, "Invalid server response")
        }
    }

    private fun parseResponseObject(payload: String): JsonObject? {
        // A blank payload maps to an empty object, not null, so an empty response is not reported
        // as invalid; malformed JSON, arrays and primitives return null.
        if (payload.isBlank()) return JsonObject()
        val parsed = runCatching { JsonParser.parseString(payload) }.getOrNull() ?: return null
        return if (parsed.isJsonObject) parsed.asJsonObject else null
    }

    private fun parseSession(
        json: JsonObject,
        tokenOverride: String? = null,
        fallbackType: String
    ): AccountSessionSnapshot {
        val token = tokenOverride ?: json.optionalString("token").orEmpty()
        // A blank or missing token throws a 500, even when the HTTP status was allowed.
        if (token.isBlank()) throw MeduApiException(500, "Missing token")
        val sessionType = json.optionalString("sessionType") ?: fallbackType
        // user stays null unless the user field is a JSON object; its id falls back to _id, then
        // to an empty string.
        val user = json["user"]?.takeIf { it.isJsonObject }?.asJsonObject?.let {
            AccountUser(
                id = it.optionalString("id") ?: it.optionalString("_id").orEmpty(),
                email = it.optionalString("email"),
                nickname = it.optionalString("nickname"),
                createdAt = it.optionalString("createdAt")
            )
        }
        // A wallet problem never fails sign-in. Any exception gives a default WalletSnapshot, and
        // parseWallet already falls back to top-level fields.
        val wallet = runCatching { parseWallet(json) }.getOrDefault(WalletSnapshot())
        return AccountSessionSnapshot(
            token = token,
            sessionType = sessionType,
            user = user,
            wallet = wallet
        )
    }

    private fun parseWallet(json: JsonObject): WalletSnapshot {
        // Reads a nested wallet object when present, else the object itself, so both
        // {"wallet":{"balance":5}} and {"balance":5} give balance 5; a missing balance is 0 and a
        // missing accountKey is empty.
        val walletObject = json["wallet"]?.takeIf { it.isJsonObject }?.asJsonObject ?: json
        return WalletSnapshot(
            balance = walletObject.optionalLong("balance") ?: 0L,
            accountKey = walletObject.optionalString("accountKey").orEmpty()
        )
    }

    private fun jsonObjectOf(vararg pairs: Pair<String, Any?>): JsonObject {
        val json = JsonObject()
        pairs.forEach { (key, value) ->
            when (value) {
                // A null value is stored as JSON null and kept in the serialized body, for example
                // "nickname":null. Strings, numbers and booleans become primitives, and anything
                // else goes through gson.toJsonTree.
                null -> json.add(key, null)
                is String -> json.addProperty(key, value)
                is Number -> json.addProperty(key, value)
                is Boolean -> json.addProperty(key, value)
                else -> json.add(key, gson.toJsonTree(value))
            }
        }
        return json
    }

    /**
     * Looser than chatCompletion: text, content and message are each skipped when blank, and every
     * step into choices is type-checked. Unexpected shapes therefore give an empty string instead
     * of an exception.
     */
    private fun aiText(json: JsonObject): String {
        return json.optionalString("text")
            ?.takeIf { it.isNotBlank() }
            ?.trim()
            ?: json.optionalString("content")
                ?.takeIf { it.isNotBlank() }
                ?.trim()
            ?: json.optionalString("message")
                ?.takeIf { it.isNotBlank() }
                ?.trim()
            ?: json["choices"]
                ?.takeIf { it.isJsonArray }
                ?.asJsonArray
                ?.firstOrNull()
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.get("message")
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.optionalString("content")
                ?.trim()
                .orEmpty()
    }
}
