/*
 * Converts SketchResultDisplay to and from JSON: encoding forces defaults so the type tag is
 * always written, and decoding screens the text before a lenient parse whose result it then
 * checks.
 */
package com.quatadex.agent.tools.builtin

import kotlinx.serialization.json.Json

object SketchToolCodec {

    private val codecJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    fun encode(display: SketchResultDisplay, json: Json = codecJson): String {
        // A caller's Json without encodeDefaults would drop type and other default values, so a
        // copy with it turned on is used instead.
        val encoder = if (json.configuration.encodeDefaults) {
            json
        } else {
            Json(from = json) { encodeDefaults = true }
        }
        return encoder.encodeToString(SketchResultDisplay.serializer(), display)
    }

    fun decodeOrNull(rawContent: String): SketchResultDisplay? {
        val trimmed = rawContent.trim()
        if (!trimmed.startsWith("{")) return null
        // Quick discriminator check before attempting a full decode.
        if (!trimmed.contains("sketch_result") && !(trimmed.contains("\"filePath\"") && trimmed.contains("\"title\"") && trimmed.contains("\"prompt\""))) return null
        // Malformed JSON or missing required fields give null instead of an exception.
        return runCatching {
            codecJson.decodeFromString(SketchResultDisplay.serializer(), trimmed)
        }.getOrNull()
            ?.takeIf { it.type == SketchResultDisplay.TYPE && it.filePath.isNotBlank() }
    }

}
