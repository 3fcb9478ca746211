// STAND-IN, not the real service: the Medu account and AI server cannot be had here, so this small
// loopback HTTP server answers only the calls that data/MeduApi.kt makes, in the shapes it sends and
// parses. Sign-in codes are printed instead of e-mailed; AI replies are built from the request text
// (see StandInReplies.kt); nothing is charged, the wallet is a plain balance kept here.
package cn.fenririx.medu.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * Serves each request through handle, which parses the body as a JSON object (an empty object when
 * blank), strips a Bearer prefix from the Authorization header and dispatches on method plus path
 * in route; a thrown Failure becomes its own status and message, and any other exception becomes a
 * 400. Sign-in takes two calls: a start call stores a Challenge under a random id with a six-digit
 * code, and the matching verify call removes it and issues an account token. Guests get one wallet
 * holder per device id at once. Account tokens open the me, wallet and /api/ai/chat calls, and
 * POST /api/ai/session trades one for the AI token that the remaining AI calls check.
 */
class StandInServer private constructor(private val server: HttpServer) {
    private class Holder(val id: String, val email: String?, val password: String?, val nickname: String?, val createdAt: String, var balance: Long) {
        val accountKey = "wallet-$id"
    }
    private class Challenge(val email: String, val password: String, val nickname: String?, val code: String, val register: Boolean)
    private class Failure(val status: Int, message: String) : Exception(message)

    private val gson = Gson()
    private val accounts = ConcurrentHashMap<String, Holder>()      // e-mail -> registered account
    private val guests = ConcurrentHashMap<String, Holder>()        // device id -> guest wallet holder
    private val sessions = ConcurrentHashMap<String, Holder>()      // account token -> holder
    private val aiSessions = ConcurrentHashMap<String, Holder>()    // AI session token -> holder
    private val challenges = ConcurrentHashMap<String, Challenge>() // challenge id -> pending sign-in
    private val codes = ConcurrentHashMap<String, String>()         // e-mail -> last "e-mailed" code
    private val replies = StandInReplies()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** The last code "e-mailed" to this address (it is printed, not sent). */
    fun lastCode(email: String): String? = codes[email.trim().lowercase(Locale.US)]

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val json = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            route(exchange.requestMethod, exchange.requestURI.path, json, token)
        } catch (failure: Failure) {
            failure.status to mapOf("message" to failure.message)
        } catch (error: Exception) {
            400 to mapOf("message" to "Bad request: ${error.message}")
        }
        val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, json: JsonObject, token: String?): Pair<Int, Any> = when ("$method $path") {
        "POST /api/auth/guest" -> {
            val deviceId = json.text("deviceId").ifBlank { throw Failure(400, "Missing deviceId") }
            val guest = guests.getOrPut(deviceId) { Holder(UUID.randomUUID().toString(), null, null, null, Instant.now().toString(), GUEST_BALANCE) }
            201 to session(guest)
        }
        "POST /api/auth/login/start" -> {
            val email = json.text("email").trim().lowercase(Locale.US)
            val account = accounts[email]
            if (account == null || account.password != json.text("password")) throw Failure(401, "Wrong e-mail or password")
            202 to challenge(Challenge(email, json.text("password"), null, newCode(), register = false))
        }
        "POST /api/auth/register/start" -> {
            val email = json.text("email").trim().lowercase(Locale.US)
            if (!email.contains('@') || json.text("password").isBlank()) throw Failure(400, "An e-mail address and a password are needed")
            if (accounts.containsKey(email)) throw Failure(409, "This e-mail already has an account")
            202 to challenge(Challenge(email, json.text("password"), json.text("nickname").ifBlank { null }, newCode(), register = true))
        }
        "POST /api/auth/login/verify", "POST /api/auth/register/verify" -> {
            val id = json.text("challengeId")
            val pending = challenges[id] ?: throw Failure(404, "Unknown or used challenge")
            if (pending.register != path.startsWith("/api/auth/register")) throw Failure(400, "Challenge belongs to the other flow")
            if (pending.code != json.text("code").trim()) throw Failure(400, "Wrong verification code")
            challenges.remove(id)
            val account = if (pending.register) {
                accounts.getOrPut(pending.email) { Holder(UUID.randomUUID().toString(), pending.email, pending.password, pending.nickname, Instant.now().toString(), 0) }
            } else {
                accounts.getValue(pending.email)
            }
            (if (pending.register) 201 else 200) to session(account)
        }
        "GET /api/auth/me" -> {
            val holder = sessions[token] ?: throw Failure(401, "Unknown or expired token")
            200 to session(holder, token)
        }
        "GET /api/wallet" -> 200 to mapOf("wallet" to wallet(sessions[token] ?: throw Failure(401, "Unknown or expired token")))
        "POST /api/ai/session" -> {
            val holder = sessions[token] ?: throw Failure(401, "Unknown or expired token")
            val aiToken = "ai-" + UUID.randomUUID()
            aiSessions[aiToken] = holder
            201 to mapOf("token" to aiToken, "expiresAt" to Instant.now().plusSeconds(600).toString())
        }
        "POST /api/ai/chat/completions" -> {
            aiHolder(token)
            200 to mapOf("text" to replies.chat(json.messages()))
        }
        "POST /api/ai/chat" -> {
            sessions[token] ?: throw Failure(401, "Unknown or expired token")
            val messages = listOf("system" to json.text("systemPrompt")) + json.messages()
            val vision = json.getAsJsonArray("visionImages")?.firstOrNull()?.asString
            200 to mapOf("text" to if (vision != null) replies.vision(json.text("visionPrompt"), vision) else replies.chat(messages))
        }
        "POST /api/ai/vision/assessment" -> {
            aiHolder(token)
            200 to mapOf("text" to replies.vision(json.text("prompt"), json.text("imageBase64")))
        }
        "POST /api/ai/speech/assessment" -> {
            aiHolder(token)
            200 to mapOf("text" to replies.speech(json.text("prompt"), json.text("audioBase64"), json.text("format")))
        }
        "POST /api/ai/tts" -> {
            aiHolder(token)
            val text = json.text("text").ifBlank { throw Failure(400, "Missing text") }
            200 to mapOf("audioBase64" to replies.speechAudio(text))
        }
        else -> throw Failure(404, "No such endpoint: $method $path")
    }

    private fun aiHolder(token: String?): Holder = aiSessions[token] ?: throw Failure(401, "Unknown or expired AI session")

    private fun newCode(): String = Random.nextInt(100_000, 1_000_000).toString()

    private fun challenge(pending: Challenge): Map<String, Any?> {
        val id = UUID.randomUUID().toString()
        challenges[id] = pending
        codes[pending.email] = pending.code
        println("[stand-in] verification code for ${pending.email}: ${pending.code}")
        return mapOf("challengeId" to id, "message" to "Verification code sent to ${pending.email}")
    }

    private fun session(holder: Holder, existing: String? = null): Map<String, Any?> {
        val token = existing ?: ("acct-" + UUID.randomUUID()).also { sessions[it] = holder }
        val user = holder.email?.let { mapOf("id" to holder.id, "email" to it, "nickname" to holder.nickname, "createdAt" to holder.createdAt) }
        return mapOf("token" to token, "sessionType" to if (user == null) "guest" else "user", "user" to user, "wallet" to wallet(holder))
    }

    private fun wallet(holder: Holder) = mapOf("balance" to holder.balance, "accountKey" to holder.accountKey)

    private fun JsonObject.text(name: String): String = get(name)?.takeUnless { it.isJsonNull }?.asString.orEmpty()

    private fun JsonObject.messages(): List<Pair<String, String>> =
        getAsJsonArray("messages")?.map { it.asJsonObject.let { m -> m.text("role") to m.text("content") } }.orEmpty()

    companion object {
        /** The initial balance a guest wallet gets; registered accounts start unpaid (0). */
        const val GUEST_BALANCE = 100L

        fun start(port: Int = 0): StandInServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val stub = StandInServer(http)
            http.createContext("/") { stub.handle(it) }
            http.start()
            return stub
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = start(args.firstOrNull()?.toInt() ?: 8787)
            println("Stand-in account and AI server (not the real service) at ${stub.baseUrl}")
            println("Point the app at it with -Dmedu.api.baseUrl=${stub.baseUrl}")
        }
    }
}
