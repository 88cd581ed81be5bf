// Stand-in for the WeChat iLink bot server and its media CDN (the hosts behind inbox/ilink):
// QR login sessions that a test moves to scanned, confirmed or expired, or holds until a verify
// code comes; getupdates long polling with a cursor over a queue of inbound messages that a test
// posts; sendmessage recording what the app sent; AES-encrypted media downloads. JDK HttpServer on
// 127.0.0.1, free port.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class ILinkStandIn(private val longPollMillis: Long = 300L) : AutoCloseable {
    private class QrSession(var status: String = "wait", var botToken: String? = null, var userId: String? = null, var verifyCode: String? = null)

    private val lock = Object()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val qrSessions = mutableMapOf<String, QrSession>()
    private val liveTokens = mutableSetOf<String>()
    private val inbound = mutableListOf<JsonObject>()
    private val blobs = mutableMapOf<String, ByteArray>()
    private val nextId = AtomicLong(1000)

    /** Bodies of sendmessage calls, oldest first. */
    val sent = mutableListOf<JsonObject>()

    /** Text of each message the app sent, oldest first. */
    fun sentTexts(): List<String> = synchronized(lock) {
        sent.map { it.getValue("item_list").jsonArray[0].jsonObject.getValue("text_item").jsonObject.getValue("text").jsonPrimitive.content }
    }

    /** get_updates_buf of each getupdates call, in order. */
    val cursorsSeen = mutableListOf<String>()

    val baseUrl: String

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> runCatching { route(exchange) }.onFailure { exchange.reply(500, "{}") } }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    /** QR codes handed out so far, oldest first. */
    fun qrCodes(): List<String> = synchronized(lock) { qrSessions.keys.toList() }

    fun scan(qrcode: String) = setQr(qrcode) { status = "scaned" }

    fun confirm(qrcode: String, userId: String = "owner@im.wechat"): String {
        val token = "bot-" + UUID.randomUUID()
        setQr(qrcode) { status = "confirmed"; botToken = token; this.userId = userId }
        synchronized(lock) { liveTokens += token }
        return token
    }

    fun expireQr(qrcode: String) = setQr(qrcode) { status = "expired" }

    /** Status polls of [qrcode] answer need_verifycode until one carries the code returned here. */
    fun askVerifyCode(qrcode: String): String = (100_000 + Random.nextInt(900_000)).toString().also { code -> setQr(qrcode) { verifyCode = code } }

    /** Bot tokens issued before this call get ret -14 from now on. */
    fun expireSessions() = synchronized(lock) { liveTokens.clear() }

    fun postText(fromUserId: String, text: String): String =
        post(fromUserId, buildJsonObject { put("type", 1); putJsonObject("text_item") { put("text", text) } })

    /** Encrypts [plain] with [aesKey] (AES-128) for the CDN and queues an image message pointing at it. */
    fun postImage(fromUserId: String, plain: ByteArray, aesKey: ByteArray): String {
        val param = UUID.randomUUID().toString()
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES")) }
        synchronized(lock) { blobs[param] = cipher.doFinal(plain) }
        return post(fromUserId, buildJsonObject {
            put("type", 2)
            putJsonObject("image_item") {
                putJsonObject("media") {
                    put("encrypt_query_param", param)
                    put("full_url", "$baseUrl/c2c/download?encrypt_query_param=$param")
                    put("aes_key", Base64.getEncoder().encodeToString(aesKey))
                }
                put("mid_size", plain.size)
            }
        })
    }

    private fun post(fromUserId: String, item: JsonObject): String {
        val id = nextId.incrementAndGet().toString()
        val message = buildJsonObject {
            put("message_id", id.toLong())
            put("from_user_id", fromUserId)
            put("to_user_id", "bot@im.bot")
            put("create_time_ms", System.currentTimeMillis())
            put("message_type", 1)
            put("message_state", 2)
            put("context_token", "ctx-" + UUID.randomUUID())
            putJsonArray("item_list") { add(item) }
        }
        synchronized(lock) {
            inbound += message
            lock.notifyAll()
        }
        return id
    }

    private fun setQr(qrcode: String, change: QrSession.() -> Unit) = synchronized(lock) {
        qrSessions.getValue(qrcode).change()
    }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes().decodeToString()
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when (path) {
            "/ilink/bot/get_bot_qrcode" -> {
                val qrcode = "qr-" + UUID.randomUUID()
                synchronized(lock) { qrSessions[qrcode] = QrSession() }
                exchange.reply(200, buildJsonObject {
                    put("qrcode", qrcode)
                    put("qrcode_img_content", "$baseUrl/qr/$qrcode?bot_type=${query["bot_type"]}")
                })
            }
            "/ilink/bot/get_qrcode_status" -> {
                val (session, status) = synchronized(lock) {
                    val session = qrSessions[query["qrcode"]]
                    if (session?.verifyCode != null && session.verifyCode == query["verify_code"]) session.verifyCode = null
                    session to if (session?.verifyCode != null) "need_verifycode" else session?.status ?: "expired"
                }
                exchange.reply(200, buildJsonObject {
                    put("status", status)
                    if (status == "confirmed") {
                        put("bot_token", session!!.botToken)
                        put("ilink_bot_id", "bot@im.bot")
                        put("baseurl", baseUrl)
                        put("ilink_user_id", session.userId)
                    }
                })
            }
            "/ilink/bot/getupdates" -> {
                val cursor = Json.parseToJsonElement(body).jsonObject["get_updates_buf"]?.jsonPrimitive?.content.orEmpty()
                synchronized(lock) { cursorsSeen += cursor }
                if (!isLive(token)) return exchange.reply(200, stale())
                val from = cursor.toIntOrNull() ?: 0
                val batch = synchronized(lock) {
                    if (inbound.size <= from) lock.wait(longPollMillis)
                    inbound.drop(from)
                }
                exchange.reply(200, buildJsonObject {
                    put("ret", 0)
                    put("msgs", buildJsonArray { batch.forEach { add(it) } })
                    put("get_updates_buf", (from + batch.size).toString())
                })
            }
            "/ilink/bot/sendmessage" -> {
                if (!isLive(token)) return exchange.reply(200, stale())
                val msg = Json.parseToJsonElement(body).jsonObject.getValue("msg").jsonObject
                synchronized(lock) { sent += msg }
                exchange.reply(200, buildJsonObject { put("ret", 0); put("message_id", nextId.incrementAndGet()) })
            }
            "/c2c/download" -> {
                val blob = synchronized(lock) { blobs[query["encrypt_query_param"]] }
                    ?: return exchange.reply(404, "{}")
                exchange.sendResponseHeaders(200, blob.size.toLong())
                exchange.responseBody.use { it.write(blob) }
            }
            else -> exchange.reply(404, "{}")
        }
    }

    private fun isLive(token: String?) = synchronized(lock) { token in liveTokens }

    private fun stale() = buildJsonObject { put("ret", -14); put("errcode", -14); put("errmsg", "session timeout") }

    private fun HttpExchange.reply(code: Int, json: JsonElement) = reply(code, json.toString())

    private fun HttpExchange.reply(code: Int, text: String) {
        val bytes = text.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
