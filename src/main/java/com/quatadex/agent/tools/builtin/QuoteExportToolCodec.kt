/*
 * Turns export results into JSON text and reads them back. encode always writes fields that hold
 * default values. decodeOrNull first checks the raw text cheaply and returns null, never throwing,
 * for anything that is not an export result.
 */
package com.quatadex.agent.tools.builtin

import kotlinx.serialization.json.Json

/** quote_export_* 结果的 JSON 读写。 */
object QuoteExportToolCodec {

    private val codecJson =
        Json {
            ignoreUnknownKeys = true
            isLenient = true
            encodeDefaults = true
        }

    fun encode(
        display: QuoteExportDisplay,
        json: Json = codecJson,
    ): String {
        // If the caller's Json has encodeDefaults off, a copy with it switched on is used, so
        // default-valued fields still appear in the output.
        val j =
            if (!json.configuration.encodeDefaults) {
                Json(json) { encodeDefaults = true }
            } else {
                json
            }
        return j.encodeToString(QuoteExportDisplay.serializer(), display)
    }

    fun decodeOrNull(rawContent: String): QuoteExportDisplay? {
        val trimmed = rawContent.trim()
        if (!trimmed.startsWith("{")) return null
        // To be parsed, the text must name the result type or contain both the filePath and
        // mimeType keys; {"filePath":"a"} alone returns null.
        if (!trimmed.contains("quote_export_result") &&
            !(trimmed.contains("\"filePath\"") && trimmed.contains("\"mimeType\""))
        ) {
            return null
        }
        return try {
            val decoded = codecJson.decodeFromString<QuoteExportDisplay>(trimmed)
            // A well-formed object with a different type still yields null.
            decoded.takeIf { it.type == "quote_export_result" }
        } catch (_: Throwable) {
            null
        }
    }
}
