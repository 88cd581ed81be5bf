/*
 * Encodes quote calculation results as JSON and decodes them again. encode forces default-valued
 * fields into the output even for a caller's Json. decodeOrNull parses only text that starts with
 * a brace and contains either the result type name or both the items and finalTotal keys.
 */
package com.quatadex.agent.tools.builtin

import kotlinx.serialization.json.Json

/**
 * quote_calculate_* 工具结果的 JSON 编解码。
 *
 * 编码默认开启 `encodeDefaults`；解码容错忽略未知字段。
 */
object QuoteToolResultCodec {

    private val codecJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    /** 可覆盖 Json 实例的便捷编码入口，默认使用统一的 codecJson。 */
    fun encode(
        display: QuoteResultDisplay,
        json: Json = codecJson,
    ): String {
        val j = if (!json.configuration.encodeDefaults) {
            Json(json) { encodeDefaults = true }
        } else {
            json
        }
        return j.encodeToString(QuoteResultDisplay.serializer(), display)
    }

    /**
     * 容错解码：仅当 [rawContent] 看起来像 quote_calculate_result JSON 时返回 display，
     * 否则返回 null，调用方只需判空即可。
     */
    fun decodeOrNull(rawContent: String): QuoteResultDisplay? {
        val trimmed = rawContent.trim()
        // Empty input, arrays and plain prose stop here, because only a JSON object can decode
        // into a display.
        if (!trimmed.startsWith("{")) return null
        // quick 特征匹配减少无谓解析
        if (!trimmed.contains("quote_calculate_result") &&
            !(trimmed.contains("\"items\"") && trimmed.contains("\"finalTotal\""))
        ) {
            return null
        }
        // Any throwable from parsing becomes null, and a parsed object whose type is not
        // quote_calculate_result is discarded too.
        return try {
            val decoded = codecJson.decodeFromString<QuoteResultDisplay>(trimmed)
            decoded.takeIf { it.type == "quote_calculate_result" }
        } catch (_: Throwable) {
            null
        }
    }
}
