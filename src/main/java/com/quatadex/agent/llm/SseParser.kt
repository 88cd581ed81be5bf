/*
 * Turns raw OpenAI-compatible SSE lines into StreamEvent lists, one line at a time. onLine buffers
 * `data:` payloads until a blank line ends the event, or until a new frame arrives after a buffer
 * that already parses on its own. flushDataBuffer then joins the lines and hands them to
 * parseDataPayload, which emits reasoning, content (through thinkFilter), tool-call deltas and
 * usage. The buffer, thinkFilter, doneEmitted and lastFinishReason are per-instance state, so each
 * stream needs its own parser, and finish must be called at the end to drain everything and emit
 * Done.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.AppError
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * OpenAI 兼容的 SSE 增量解析器。
 *
 * 契约：
 *  - 数据帧以 `data: ` 起始，后跟 UTF-8 JSON；
 *  - 多行 `data:` 累积为同一事件，以空行作为事件终止；
 *  - 心跳 `:` 注释行必须丢弃；
 *  - `choices[].delta.tool_calls[]` 的 `index` 是工具聚合键；
 *  - 同时识别 `delta.reasoning_content`（DeepSeek）与 `delta.reasoning`；
 *  - 未知字段忽略。
 *
 * 该解析器与 IO 解耦。
 *
 * 注意：逐行解析的核心在 [onLine]/[finish]；[parseLines] 仅作为对同步 `Sequence<String>` 的便捷包装。
 */
class SseParser(
    private val json: Json = defaultJson,
) {

    /**
     * Holds the payload lines of the event being built; they are joined with "\n" when flushed.
     */
    private val dataBuffer = mutableListOf<String>()
    private val thinkFilter = ThinkTagStreamFilter()
    /**
     * Set by whichever runs first, the `[DONE]` sentinel or finish, so at most one Done is emitted
     * per parser.
     */
    private var doneEmitted = false
    /**
     * Holds the last non-blank finish_reason from any choice, with later chunks overwriting
     * earlier ones, and is carried into Done.
     */
    private var lastFinishReason: String? = null

    /**
     * 喂入一行原始 SSE 文本（不含结尾换行）。可能同步产出零个或多个 [StreamEvent]。
     *
     * - 空行：作为事件终止符，刷出此前累积的 data 缓冲；
     * - 以 `:` 开头：心跳/注释，丢弃；
     * - 以 `data:` 开头：累积数据；
     * - 其它行：忽略。
     */
    fun onLine(rawLine: String): List<StreamEvent> {
        // Stripping CR makes CRLF streams behave like LF, so a line holding only "\r" also ends
        // the event.
        val line = rawLine.trimEnd('\r')
        if (line.isEmpty()) {
            return flushDataBuffer()
        }
        if (line.startsWith(":")) {
            // 心跳注释行，丢弃。
            return emptyList()
        }
        if (line.startsWith("data:")) {
            var payload = line.substring("data:".length)
            // Only one leading space is removed; parseDataPayload trims the joined payload anyway.
            if (payload.startsWith(" ")) payload = payload.substring(1)

            val result = mutableListOf<StreamEvent>()
            // Example: `data: {"a":1}` followed directly by `data: {"b":2}` flushes the first
            // object on its own. A split object whose first line is `{"a":` fails to parse, so the
            // lines stay together.
            if (dataBuffer.isNotEmpty() && isCompleteBufferedEvent()) {
                // 容错：部分兼容 SSE 服务会省略空行分隔事件。新 data 帧出现时，
                // 若前一个缓冲区已经是完整 JSON，则先把它作为独立事件刷出。
                result.addAll(flushDataBuffer())
            }
            dataBuffer.add(payload)
            return result
        }
        // 其余字段（event:/id:/retry:）忽略。
        return emptyList()
    }

    /**
     * 直接解析一段已拼好的 `data:` 载荷。
     * 逐行输入请使用 [onLine]，以便正确累积多行 `data:`。
     */
    fun parseDataPayload(payload: String): List<StreamEvent> {
        val trimmed = payload.trim()
        if (trimmed.isEmpty()) return emptyList()
        if (trimmed == DONE_SENTINEL) {
            // finish() 也会发出 Done，这里防止出现第二个 Done。
            if (doneEmitted) return emptyList()
            doneEmitted = true
            // Text still held by thinkFilter is flushed ahead of Done, so it is not lost after the
            // end marker.
            return thinkFilter.finish() + StreamEvent.Done(lastFinishReason)
        }

        val rootElement = try {
            json.parseToJsonElement(trimmed)
        } catch (e: SerializationException) {
            // Malformed JSON propagates to whoever called onLine or finish; flushDataBuffer has
            // already cleared the buffer by then.
            throw AppError.Transient("SSE 数据解析失败：${e.message ?: "无效 JSON"}", e)
        }
        val root = rootElement as? JsonObject
            ?: throw AppError.Content("SSE 数据格式异常：期望 JSON 对象")

        // 传输层已经收到 HTTP 200；此处的顶层 error 仍应按错误体语义分类。
        root["error"]?.takeUnless { it is JsonNull }?.let {
            // The classified error is thrown rather than returned, so no events from this payload
            // reach the caller.
            throw HttpErrorClassifier.classifyErrorBody(200, trimmed)
        }

        val out = mutableListOf<StreamEvent>()

        (root["choices"] as? JsonArray)?.forEach { choiceElement ->
            val choice = choiceElement as? JsonObject ?: return@forEach
            // A blank or null finish_reason leaves the previously recorded value in place.
            choice["finish_reason"]
                ?.asContentOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.let { lastFinishReason = it }

            // 流式条目用 `delta`，非流式用 `message`；统一取这二者之一。
            val delta = choice["delta"] as? JsonObject
                ?: choice["message"] as? JsonObject
                ?: return@forEach

            // 思考 token：DeepSeek 用 reasoning_content，部分供应商用 reasoning。
            extractReasoning(delta)?.let { out.add(StreamEvent.ReasoningDelta(it)) }

            // 普通内容交给 thinkFilter 处理。
            delta["content"]?.asContentOrNull()?.takeIf { it.isNotEmpty() }?.let {
                // thinkFilter may hold text back or split it, so one content chunk can yield zero
                // or several events.
                out.addAll(thinkFilter.feed(it))
            }

            // 优先处理新式 tool_calls（按 index 聚合的增量工具调用）。
            val toolCalls = delta["tool_calls"] as? JsonArray
            if (toolCalls != null) {
                toolCalls.forEachIndexed { arrayPos, callElement ->
                    val call = callElement as? JsonObject ?: return@forEachIndexed
                    // index 是确定性的聚合键；缺失时回退为数组下标。
                    val index = call["index"]?.asIntOrNull() ?: arrayPos
                    val id = call["id"]?.asContentOrNull()?.takeIf { it.isNotEmpty() }
                    val function = call["function"] as? JsonObject
                    val name = function?.get("name")?.asContentOrNull()?.takeIf { it.isNotEmpty() }
                    val args = function?.get("arguments")?.asContentOrNull().orEmpty()

                    // A fragment carrying only an index, with empty id, name and arguments,
                    // produces no event.
                    if (id != null || name != null || args.isNotEmpty()) {
                        out.add(
                            StreamEvent.ToolCallDelta(
                                index = index,
                                id = id,
                                name = name,
                                argsDelta = args,
                            ),
                        )
                    }
                }
            } else {
                // 旧式 function_call：视作 index 0 的单个工具调用。
                val functionCall = delta["function_call"] as? JsonObject
                // The legacy shape is read only when `tool_calls` is absent, and it never carries
                // an id.
                if (functionCall != null) {
                    val name = functionCall["name"]?.asContentOrNull()?.takeIf { it.isNotEmpty() }
                    val args = functionCall["arguments"]?.asContentOrNull().orEmpty()
                    if (name != null || args.isNotEmpty()) {
                        out.add(
                            StreamEvent.ToolCallDelta(
                                index = 0,
                                id = null,
                                name = name,
                                argsDelta = args,
                            ),
                        )
                    }
                }
            }
        }

        (root["usage"] as? JsonObject)?.let { usage ->
            val input = usage["prompt_tokens"]?.asIntOrNull()
                ?: usage["input_tokens"]?.asIntOrNull()
            val output = usage["completion_tokens"]?.asIntOrNull()
                ?: usage["output_tokens"]?.asIntOrNull()
            if (input != null || output != null) {
                // A missing side defaults to 0; for example, only `completion_tokens: 5` gives
                // Usage(0, 5).
                out.add(StreamEvent.Usage(promptTokens = input ?: 0, completionTokens = output ?: 0))
            }
        }

        return out
    }

    /** 流结束后的收尾：刷出残留缓冲并发出最终 Done。 */
    fun finish(): List<StreamEvent> {
        val out = mutableListOf<StreamEvent>()
        out.addAll(flushDataBuffer())
        out.addAll(thinkFilter.finish())
        // If the stream already sent `[DONE]`, finish adds no second Done.
        if (!doneEmitted) {
            doneEmitted = true
            out.add(StreamEvent.Done(lastFinishReason))
        }
        return out
    }

    /**
     * 把一组原始 SSE 行解析为事件序列（便捷包装，内部逐行调用 [onLine]，最后调用 [finish]）。
     */
    fun parseLines(lines: Sequence<String>): List<StreamEvent> {
        val out = mutableListOf<StreamEvent>()
        // Exceptions from parsing propagate out of the loop, and finish is not reached in that
        // case.
        for (raw in lines) out.addAll(onLine(raw))
        out.addAll(finish())
        return out
    }

    private fun flushDataBuffer(): List<StreamEvent> {
        if (dataBuffer.isEmpty()) return emptyList()
        val payload = dataBuffer.joinToString(separator = "\n")
        // The buffer is cleared before parsing, so a thrown error does not leave stale lines for
        // the next event.
        dataBuffer.clear()
        return parseDataPayload(payload)
    }

    private fun isCompleteBufferedEvent(): Boolean {
        // The whole joined buffer is re-parsed for every new data line, so a long multi-line event
        // is parsed repeatedly.
        val payload = dataBuffer.joinToString(separator = "\n").trim()
        return when {
            payload.isEmpty() -> false
            payload == DONE_SENTINEL -> true
            else -> runCatching { json.parseToJsonElement(payload) }.isSuccess
        }
    }

    private fun extractReasoning(delta: JsonObject): String? =
        delta["reasoning_content"]?.asContentOrNull()?.takeIf { it.isNotEmpty() }
            ?: delta["reasoning"]?.asContentOrNull()?.takeIf { it.isNotEmpty() }

    /**
     * Objects and arrays make jsonPrimitive throw, and runCatching turns that into null.
     */
    private fun JsonElement.asContentOrNull(): String? =
        if (this is JsonNull) null else runCatching { jsonPrimitive.contentOrNull }.getOrNull()

    /**
     * Content that is not an integer, such as "3.5" or "abc", yields null through intOrNull.
     */
    private fun JsonElement.asIntOrNull(): Int? =
        if (this is JsonNull) null else runCatching { jsonPrimitive.intOrNull }.getOrNull()

    companion object {
        private const val DONE_SENTINEL = "[DONE]"

        // Used when no Json instance is passed to the constructor.
        val defaultJson: Json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
    }
}
