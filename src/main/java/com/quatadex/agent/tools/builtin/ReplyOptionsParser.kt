/*
 * Normalizes loosely shaped reply-option JSON into a ReplyOptionsDisplay and can serialize that
 * result back to JSON. parseRawJson parses the text, and parseElement dispatches on whether the
 * root is an object, an array or a primitive. The object and array paths converge on
 * parseOptionList and parseSingleOption, which pick values by trying lists of synonym keys in
 * order through firstNonBlankString.
 */
package com.quatadex.agent.tools.builtin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 解析回复选项的 rawJson（松散 JSON、不同字段名等），统一为 [ReplyOptionsDisplay]。
 */
object ReplyOptionsParser {

    /**
     * isLenient tolerates relaxed syntax such as unquoted strings, and ignoreUnknownKeys skips
     * extra fields when decoding. encode uses this same configuration.
     */
    private val lenientJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** 从 rawJson 字符串解析；非 JSON 或无法识别时返回 null。 */
    fun parseRawJson(rawJson: String): ReplyOptionsDisplay? {
        val trimmed = rawJson.trim()
        if (trimmed.isEmpty()) return null
        // Malformed input returns null instead of throwing.
        val root = runCatching { lenientJson.parseToJsonElement(trimmed) }.getOrNull()
            ?: return null
        return parseElement(root)
    }

    fun parseElement(element: JsonElement): ReplyOptionsDisplay? {
        return when (element) {
            is JsonObject -> parseObject(element)
            is JsonArray -> {
                val options = parseOptionList(element)
                if (options.isEmpty()) null else ReplyOptionsDisplay(options = options)
            }
            is JsonPrimitive -> {
                // JsonNull has null content, so it yields null here. Numbers and booleans become
                // plain text.
                val text = element.contentOrNull?.trim().orEmpty()
                if (text.isEmpty()) return null
                // 整段再 JSON 一次（双层编码）
                if (text.startsWith("{") || text.startsWith("[")) {
                    val nested = runCatching { lenientJson.parseToJsonElement(text) }.getOrNull()
                    // Re-parsing can return an element equal to the input, and this check stops
                    // recursion on it.
                    if (nested != null && nested != element) {
                        return parseElement(nested)
                    }
                }
                ReplyOptionsDisplay(options = listOf(ReplyOptionItem(label = "建议 1", text = text)))
            }
        }
    }

    private fun parseObject(obj: JsonObject): ReplyOptionsDisplay? {
        val strategy = firstNonBlankString(
            obj,
            listOf("strategy", "tip", "summary", "reason", "思路"),
        )
        // The first key that is present wins even if its value is unusable. For example,
        // "options": null gives an empty list and triggers the fallback below.
        val optionsEl = listOf("options", "replies", "suggestions", "items", "cards", "data")
            .firstNotNullOfOrNull { key -> obj[key] }

        val options = when (optionsEl) {
            null -> emptyList()
            is JsonArray -> parseOptionList(optionsEl)
            is JsonObject -> listOfNotNull(parseSingleOption(optionsEl, 0))
            is JsonPrimitive -> {
                val text = if (optionsEl.isString) optionsEl.content.trim() else ""
                when {
                    text.startsWith("[") || text.startsWith("{") ->
                        parseRawJson(text)?.options.orEmpty()
                    text.isNotEmpty() ->
                        listOf(ReplyOptionItem(label = "建议 1", text = text))
                    else -> emptyList()
                }
            }
            else -> emptyList()
        }

        // With no option list, the object itself is tried as one option. For example,
        // {"text":"hi"} becomes a single item labelled "建议 1".
        val finalOptions = options.ifEmpty { listOfNotNull(parseSingleOption(obj, 0)) }
        if (finalOptions.isEmpty()) return null
        return ReplyOptionsDisplay(strategy = strategy, options = finalOptions)
    }

    private fun parseOptionList(array: JsonArray): List<ReplyOptionItem> {
        val out = ArrayList<ReplyOptionItem>(array.size)
        for (el in array) {
            when (el) {
                is JsonObject -> parseSingleOption(el, out.size)?.let(out::add)
                is JsonPrimitive -> {
                    val t = el.contentOrNull?.trim().orEmpty()
                    if (t.isNotEmpty()) {
                        // Labels are numbered from out.size, so skipped entries leave no gaps. For
                        // example, ["", "a"] labels "a" as "建议 1". Nested arrays are ignored.
                        out.add(ReplyOptionItem(label = "建议 ${out.size + 1}", text = t))
                    }
                }
                else -> Unit
            }
        }
        return out
    }

    private fun parseSingleOption(obj: JsonObject, index: Int): ReplyOptionItem? {
        // An object without any text key is dropped entirely.
        val text = firstNonBlankString(
            obj,
            listOf("text", "content", "reply", "message", "body", "script", "话术", "正文"),
        ) ?: return null
        val label = (
            firstNonBlankString(
                obj,
                listOf("label", "title", "tone", "scene", "style", "标签", "版本"),
            ) ?: "建议 ${index + 1}"
            )
        val note = firstNonBlankString(
            obj,
            listOf("note", "tip", "remark", "reason", "说明", "策略"),
        )
        return ReplyOptionItem(label = label, text = text, note = note)
    }

    private fun firstNonBlankString(obj: JsonObject, keys: List<String>): String? {
        for (key in keys) {
            // Objects and arrays under a key are skipped. Number values are returned as their
            // string form.
            val prim = obj[key] as? JsonPrimitive ?: continue
            val s = prim.contentOrNull?.trim()
            if (!s.isNullOrEmpty()) return s
        }
        return null
    }

    fun encode(display: ReplyOptionsDisplay): String =
        lenientJson.encodeToString(ReplyOptionsDisplay.serializer(), display)
}
