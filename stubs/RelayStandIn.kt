// Stand-in for the LLM relay ("中转站"), the OpenAI-compatible host the app's llm package calls:
// chat completions (streamed SSE and plain, tool calls, reasoning), audio transcriptions and speech,
// image generations/edits with async tasks, and web_search. No model can be had here, so every
// answer is computed from the request: the reply from the last user message, a tool call when that
// message names an offered tool, WAV/PNG bytes made from the input, usage counted from the text.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.sin
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json

class RelayStandIn(private val acceptedKeys: Set<String>) : AutoCloseable {
    /** Keys answered with 429 and a numeric Retry-After. */
    val throttledKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** false: requests with X-Async are refused as "async image tasks are not enabled". */
    @Volatile var asyncImages = true
    /** Pause between SSE chunks, so a test can stop a stream midway. */
    @Volatile var chunkDelayMs = 0L
    /** Streams whose client went away before the last chunk. */
    val abortedStreams = AtomicInteger()
    val taskPolls = AtomicInteger()

    private val tasks = ConcurrentHashMap<String, Task>()
    private val taskSeq = AtomicInteger()
    private val executor = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    private class Task(val png: ByteArray, val edit: Boolean, var pendingPolls: Int = 1)

    init {
        server.executor = executor
        server.createContext("/") { ex -> runCatching { route(ex) }.onFailure { ex.close() } }
        server.start()
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/files/")) return send(ex, 200, "image/png", tasks[path.removePrefix("/files/").removeSuffix(".png")]!!.png)
        val key = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        if (key !in acceptedKeys) return error(ex, 401, "Incorrect API key provided", "invalid_api_key")
        if (key in throttledKeys) {
            ex.responseHeaders.add("Retry-After", "7")
            return error(ex, 429, "Too many requests, slow down", "rate_limit_exceeded")
        }
        val body = ex.requestBody.readBytes()
        when {
            path == "/v1/chat/completions" -> chat(ex, Json.parseToJsonElement(body.decodeToString()).jsonObject)
            path == "/v1/audio/transcriptions" -> transcribe(ex, body)
            path == "/v1/audio/speech" -> speech(ex, Json.parseToJsonElement(body.decodeToString()).jsonObject)
            path == "/v1/images/generations" || path == "/v1/images/edits" -> image(ex, Json.parseToJsonElement(body.decodeToString()).jsonObject, path.endsWith("edits"))
            path.startsWith("/v1/images/tasks/") -> poll(ex, path.substringAfterLast('/'))
            path == "/v1/web_search" -> webSearch(ex, Json.parseToJsonElement(body.decodeToString()).jsonObject)
            else -> error(ex, 404, "unknown endpoint $path", "not_found")
        }
    }

    // ---- chat ----

    private fun chat(ex: HttpExchange, req: JsonObject) {
        val model = req.str("model")
        val messages = req["messages"] as JsonArray
        val last = messages.last().jsonObject
        val lastUser = messages.lastOrNull { it.jsonObject.str("role") == "user" }?.jsonObject
        // The app puts a memory snapshot before the user's own words; the model answers those words.
        val userText = lastUser?.let(::textOf).orEmpty().substringAfter("【本轮用户输入】\n")
        val images = (lastUser?.get("content") as? JsonArray)?.count { it.jsonObject.str("type") == "image_url" } ?: 0
        val tool = (req["tools"] as? JsonArray).orEmpty().map { it.jsonObject["function"]!!.jsonObject }
            .firstOrNull { userText.contains(it.str("name")) }
        val toolCall = tool?.takeIf { last.str("role") == "user" }?.let { it.str("name") to toolArgs(userText, it) }
        val system = messages.firstOrNull { it.jsonObject.str("role") == "system" }?.jsonObject?.let(::textOf).orEmpty()
        val background = if ((req["tools"] as? JsonArray).isNullOrEmpty()) background(system, userText) else null
        val reply = when {
            background != null -> background
            toolCall != null -> ""
            last.str("role") == "tool" -> "[$model] 工具结果：${textOf(last)}"
            images > 0 -> "[$model] 看到 $images 张图片。$userText"
            else -> "[$model] 收到：$userText"
        }
        val reasoning = req.str("reasoning_effort").takeIf { it.isNotEmpty() }?.let { "思考($it)：${userText.take(40)}" }
        // A model whose id names "think" writes its reasoning inline, the others send reasoning_content.
        val inline = model.contains("think")
        val content = if (inline && reasoning != null) "<think>$reasoning</think>\n$reply" else reply
        val promptTokens = messages.sumOf { textOf(it.jsonObject).length } + 4 * images
        val completionTokens = content.length + (reasoning?.length ?: 0) + (toolCall?.second?.length ?: 0)
        val usage = buildJsonObject { put("prompt_tokens", promptTokens); put("completion_tokens", completionTokens) }
        val finish = if (toolCall != null) "tool_calls" else "stop"
        if (req["stream"]?.jsonPrimitive?.contentOrNull != "true") {
            val message = buildJsonObject {
                put("role", "assistant")
                if (toolCall != null) put("content", null as String?) else put("content", content)
                if (!inline && reasoning != null) put("reasoning_content", reasoning)
                if (toolCall != null) put("tool_calls", buildJsonArray { add(callJson(0, toolCall, full = true)) })
            }
            return send(ex, 200, "application/json", buildJsonObject {
                put("id", "chatcmpl-${taskSeq.incrementAndGet()}"); put("object", "chat.completion"); put("model", model)
                put("choices", buildJsonArray { add(buildJsonObject { put("index", 0); put("message", message); put("finish_reason", finish) }) })
                put("usage", usage)
            }.toString().toByteArray())
        }
        val chunks = mutableListOf<JsonObject>()
        if (!inline && reasoning != null) chunks += delta(buildJsonObject { put("reasoning_content", reasoning) })
        content.chunked(4).forEach { piece -> chunks += delta(buildJsonObject { put("content", piece) }) }
        if (toolCall != null) {
            chunks += delta(buildJsonObject { put("tool_calls", buildJsonArray { add(callJson(0, toolCall, full = false)) }) })
            toolCall.second.chunked((toolCall.second.length + 1) / 2).forEach { part ->
                chunks += delta(buildJsonObject {
                    put("tool_calls", buildJsonArray { add(buildJsonObject { put("index", 0); put("function", buildJsonObject { put("arguments", part) }) }) })
                })
            }
        }
        chunks += buildJsonObject { put("choices", buildJsonArray { add(buildJsonObject { put("index", 0); put("delta", buildJsonObject {}); put("finish_reason", finish) }) }) }
        val includeUsage = (req["stream_options"] as? JsonObject)?.get("include_usage")?.jsonPrimitive?.contentOrNull == "true"
        if (includeUsage) chunks += buildJsonObject { put("choices", JsonArray(emptyList())); put("usage", usage) }
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        var sent = 0
        val lines = chunks.map { "data: $it\n\n" } + "data: [DONE]\n\n"
        try {
            ex.responseBody.use { out ->
                for (line in lines) {
                    if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs)
                    out.write(line.toByteArray()); out.flush(); sent++
                }
            }
        } catch (e: IOException) {
            if (sent < lines.size) abortedStreams.incrementAndGet()
        }
    }

    // ---- background prompts: compaction summary, memory extraction, inbox archive ----

    /** true: compaction requests get an empty summary (as a model that found nothing to keep). */
    @Volatile var blankSummaries = false

    /** The prompt kind is told by what the system prompt asks for; the answer is built from the input. */
    private fun background(system: String, input: String): String? = when {
        "\"markdown\"" in system -> buildJsonObject {
            put("markdown", input.lines().filter { it.isNotBlank() && !it.startsWith("## ") }.joinToString("\n") { "- $it" })
            put("facts", facts(input)); put("memories", memories(input, "client"))
        }.toString()
        "\"facts\"" in system -> {
            val global = "全局助手窗口" in input
            val said = input.lines().filter { " 用户]:" in it }.joinToString("\n")
            buildJsonObject { put("facts", if (global) JsonArray(emptyList()) else facts(said)); put("memories", memories(said, if (global) "global" else "client")) }.toString()
        }
        "摘要" in system -> if (blankSummaries) "" else {
            val earlier = input.substringAfter("【已有历史摘要】", "").substringBefore("【待合并的早期对话记录】").trim()
            val said = input.substringAfter("【待合并的早期对话记录】").lines().filter { it.startsWith("用户: ") }.map { "- 用户提到：" + it.removePrefix("用户: ").take(60) }
            (listOf(earlier).filter(String::isNotEmpty) + said).joinToString("\n")
        }
        else -> null
    }

    /** Each key=value the user wrote (key in snake_case) is a fact the model infers. */
    private fun facts(text: String) = buildJsonArray {
        Regex("""([a-z_]+)=([^\s，。,;；]+)""").findAll(text).forEach { m ->
            add(buildJsonObject { put("fact_key", m.groupValues[1]); put("value_text", m.groupValues[2]); put("confidence", "agent_inferred") })
        }
    }

    /** Each "记住：…" the user wrote is a memory. */
    private fun memories(text: String, scope: String) = buildJsonArray {
        Regex("""记住[：:]([^。\n]+)""").findAll(text).forEach { m ->
            add(buildJsonObject { put("scope", scope); put("kind", if (scope == "global") "domain_experience" else "client_profile"); put("content", m.groupValues[1].trim()) })
        }
    }

    private fun delta(d: JsonObject) = buildJsonObject {
        put("choices", buildJsonArray { add(buildJsonObject { put("index", 0); put("delta", d) }) })
    }

    private fun callJson(index: Int, call: Pair<String, String>, full: Boolean) = buildJsonObject {
        put("index", index); put("id", "call_${call.first}"); put("type", "function")
        put("function", buildJsonObject { put("name", call.first); put("arguments", if (full) call.second else "") })
    }

    /** The first JSON object in the message, else the schema's properties written as name="value". */
    private fun toolArgs(text: String, fn: JsonObject): String {
        val start = text.indexOf('{')
        if (start >= 0) {
            val end = text.lastIndexOf('}')
            runCatching { return Json.parseToJsonElement(text.substring(start, end + 1)).jsonObject.toString() }
        }
        val props = ((fn["parameters"] as? JsonObject)?.get("properties") as? JsonObject)?.keys.orEmpty()
        return buildJsonObject {
            props.forEach { p -> Regex("""$p\s*[=:]\s*"?([^"\s，。）)]+)""").find(text)?.let { put(p, it.groupValues[1]) } }
        }.toString()
    }

    private fun textOf(msg: JsonObject): String = when (val c = msg["content"]) {
        is JsonPrimitive -> c.contentOrNull.orEmpty()
        is JsonArray -> c.mapNotNull { (it as? JsonObject)?.str("text")?.takeIf(String::isNotEmpty) }.joinToString("\n")
        else -> ""
    }

    // ---- audio ----

    /** Describes the uploaded WAV from its header: sample rate, channels and duration. */
    private fun transcribe(ex: HttpExchange, body: ByteArray) {
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val parts = multipart(body, boundary)
        val audio = parts["file"] ?: return error(ex, 400, "missing file", "invalid_request_error")
        val model = parts["model"]?.decodeToString().orEmpty()
        if (audio.size < 44 || audio.copyOfRange(0, 4).decodeToString() != "RIFF") return error(ex, 400, "unsupported audio format", "invalid_request_error")
        val b = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN)
        val channels = b.getShort(22).toInt(); val rate = b.getInt(24); val bits = b.getShort(34).toInt()
        val seconds = (audio.size - 44).toDouble() / (rate * channels * bits / 8)
        val text = "[$model] ${String.format(java.util.Locale.ROOT, "%.1f", seconds)} 秒音频，${rate}Hz，${channels} 声道"
        send(ex, 200, "application/json", buildJsonObject { put("text", text) }.toString().toByteArray())
    }

    private fun multipart(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val raw = String(body, Charsets.ISO_8859_1)
        return raw.split("--$boundary").mapNotNull { part ->
            val name = Regex("name=\"([^\"]+)\"").find(part)?.groupValues?.get(1) ?: return@mapNotNull null
            val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            name to data.toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    /** A 16 kHz mono WAV: one 120 ms tone per character, its pitch taken from the character. */
    private fun speech(ex: HttpExchange, req: JsonObject) {
        val input = req.str("input")
        if (input.isBlank()) return error(ex, 400, "input is empty", "invalid_request_error")
        val samplesPerChar = 16_000 * 120 / 1000
        val pcm = ByteBuffer.allocate(input.length * samplesPerChar * 2).order(ByteOrder.LITTLE_ENDIAN)
        input.forEach { ch ->
            val freq = 200.0 + ch.code % 600
            repeat(samplesPerChar) { i -> pcm.putShort((sin(2 * Math.PI * freq * i / 16_000) * 3000).toInt().toShort()) }
        }
        send(ex, 200, "audio/wav", wav(pcm.array()))
    }

    private fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVEfmt ".toByteArray()); putInt(16)
        putShort(1); putShort(1); putInt(16_000); putInt(32_000); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(pcm.size); put(pcm)
    }.array()

    // ---- images ----

    private fun image(ex: HttpExchange, req: JsonObject, edit: Boolean) {
        val async = ex.requestHeaders.getFirst("X-Async") == "true"
        if (async && !asyncImages) return error(ex, 404, "async image tasks are not enabled", "not_found")
        val prompt = req.str("prompt")
        val source = if (edit) req.str("image").ifEmpty { (req["images"] as? JsonArray)?.firstOrNull()?.jsonObject?.str("base64").orEmpty() } else ""
        if (edit && source.isEmpty()) return error(ex, 400, "image is required", "invalid_request_error")
        val (w, h) = req.str("size").ifEmpty { "1024x1024" }.split('x').map { it.toInt() / 16 }
        val png = png(w, h, (prompt + source).hashCode())
        if (!async) return send(ex, 200, "application/json", buildJsonObject {
            put("data", buildJsonArray { add(buildJsonObject { put("b64_json", Base64.getEncoder().encodeToString(png)) }) })
        }.toString().toByteArray())
        val id = "task_${taskSeq.incrementAndGet()}"
        tasks[id] = Task(png, edit)
        send(ex, 200, "application/json", buildJsonObject { put("id", id); put("status", "queued") }.toString().toByteArray())
    }

    /** The first poll of a task answers "processing"; the next one gives the image. */
    private fun poll(ex: HttpExchange, id: String) {
        taskPolls.incrementAndGet()
        val task = tasks[id] ?: return error(ex, 404, "task $id not found", "not_found")
        val answer = when {
            task.pendingPolls-- > 0 -> buildJsonObject { put("id", id); put("status", "processing") }
            task.edit -> buildJsonObject {
                put("id", id); put("status", "succeeded")
                put("result", buildJsonObject { put("data", buildJsonArray { add(buildJsonObject { put("b64_json", Base64.getEncoder().encodeToString(task.png)) }) }) })
            }
            else -> buildJsonObject { put("id", id); put("status", "completed"); put("image_url", "/files/$id.png") }
        }
        send(ex, 200, "application/json", answer.toString().toByteArray())
    }

    private fun png(w: Int, h: Int, seed: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, if ((x / 8 + y / 8) % 2 == 0) seed and 0xFFFFFF else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ---- web search ----

    private fun webSearch(ex: HttpExchange, req: JsonObject) {
        val query = req.str("query")
        val count = req["max_results"]?.jsonPrimitive?.intOrNull ?: 5
        send(ex, 200, "application/json", buildJsonObject {
            put("results", buildJsonArray {
                for (i in 1..count.coerceIn(0, 10)) add(buildJsonObject {
                    put("title", "$query（第 $i 条）")
                    put("url", "$baseUrl/pages/$i?q=${java.net.URLEncoder.encode(query, "UTF-8")}")
                    put("snippet", "关于「$query」的第 $i 条结果")
                })
            })
        }.toString().toByteArray())
    }

    // ---- helpers ----

    private fun error(ex: HttpExchange, code: Int, message: String, type: String) = send(ex, code, "application/json",
        buildJsonObject { put("error", buildJsonObject { put("message", message); put("type", type); put("code", type) }) }.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, contentType: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", contentType)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
    private fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()
}
