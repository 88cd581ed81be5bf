/*
 * Masks credentials and phone numbers in log text. sanitize first empties each quoted
 * local_token_list array, then runs the regexes in a fixed order, each on the previous result.
 * Arrays are scanned by TokenArray rather than a regex, so nested brackets and brackets inside
 * strings are counted correctly. An array still open at the end of the text is cut off there.
 */
package com.quatadex.agent.core.log

import kotlin.text.Regex

object LogSanitizer {
    private val BEARER_REGEX = Regex("(?i)\\bBearer\\s+[^\\s\"',;}\\]]+")
    private val SK_KEY_REGEX = Regex("\\bsk-[A-Za-z0-9_-]{3,}")
    private val QUOTED_SECRET_FIELD_REGEX =
        Regex("(?i)(\"(?:bot_token|botToken|api_key|apiKey|password)\"\\s*:\\s*\")([^\"]+)(\")")
    private val UNQUOTED_SECRET_FIELD_REGEX =
        Regex("(?i)(\\b(?:bot_token|botToken|api_key|apiKey|password)\\b\\s*[:=]\\s*)([^\\s\"',;}\\]]+)")
    private val LOCAL_TOKEN_ARRAY = Regex("(?i)\"local_token_list\"\\s*:\\s*\\[")
    private val LEGACY_RELAY_WARNING =
        Regex("\\[OpenAiCompatClient] HTTP \\d{3} on [A-Z]+(?= )")

    /** 11 位手机号（可带空格或连字符分隔），保留前 3 位与后 4 位。 */
    private val PHONE_REGEX = Regex("(?<!\\d)(1[3-9]\\d)[\\s-]?\\d{4}[\\s-]?(\\d{4})(?!\\d)")

    internal fun redactLegacyLogRecord(
        raw: String,
        onOpenArray: ((TokenArray) -> Unit)? = null,
    ): String {
        // range.last is inclusive, hence the +1. '[OpenAiCompatClient] HTTP 502 on POST {...}'
        // keeps everything through 'POST' and becomes '... on POST <redacted>'. Without a match,
        // only array redaction runs.
        val legacyPrefixEnd = LEGACY_RELAY_WARNING.find(raw)?.range?.last ?: return redactLocalTokenArrays(raw, onOpenArray)
        return redactLocalTokenArrays(raw.substring(0, legacyPrefixEnd + 1) + " <redacted>", onOpenArray)
    }

    internal fun redactLocalTokenArrays(
        raw: String,
        onOpenArray: ((TokenArray) -> Unit)? = null,
    ): String {
        var cursor = 0
        var searchFrom = 0
        var sanitized: StringBuilder? = null
        while (true) {
            // Example: '"local_token_list": ["a",["b"]], x' becomes '"local_token_list": [], x'.
            // An unclosed '["a"' is cut to '[]'.
            val match = LOCAL_TOKEN_ARRAY.find(raw, startIndex = searchFrom) ?: break
            val arrayStart = match.range.last + 1 // 首个内容字符
            val parser = TokenArray()
            val scanEndExclusive = parser.consume(raw, arrayStart)
            if (parser.isOpen && onOpenArray != null) {
                onOpenArray(parser)
            }
            if (!parser.isOpen) {
                // The range stops before the closing bracket. An array holding only whitespace is
                // left untouched, and no copy is made.
                val removesContent = (arrayStart until scanEndExclusive - 1).any {
                    !raw[it].isWhitespace()
                }
                if (!removesContent) {
                    searchFrom = scanEndExclusive
                    continue
                }
            }
            // The copy is started only at the first change; otherwise raw itself is returned.
            val out = sanitized ?: StringBuilder(raw.length)
            out.append(raw, cursor, arrayStart).append(']')
            cursor = scanEndExclusive
            sanitized = out
            searchFrom = scanEndExclusive
        }
        val out = sanitized ?: return raw
        return out.append(raw, cursor, raw.length).toString()
    }

    internal class TokenArray {
        /**
         * Starts at 1 because the match has already consumed the opening bracket. A backslash
         * escapes the next character only inside a string.
         */
        private var depth = 1
        private var inString = false
        private var escaped = false

        val isOpen: Boolean
            get() = depth != 0

        fun consume(raw: String, start: Int): Int {
            var i = start
            while (i < raw.length && isOpen) {
                val char = raw[i]
                i++
                when {
                    escaped -> escaped = false
                    inString && char == '\\' -> escaped = true
                    char == '"' -> inString = !inString
                    !inString && char == '[' -> depth++
                    !inString && char == ']' -> depth--
                }
            }
            // Index just past the closing bracket, or the text length if the array never closes
            // and isOpen stays true.
            return i
        }
    }

    fun sanitize(raw: String): String {
        if (raw.isEmpty()) return raw
        var s = redactLocalTokenArrays(raw)
        s = BEARER_REGEX.replace(s, "Bearer ***")
        s = SK_KEY_REGEX.replace(s, "sk-***")
        s = QUOTED_SECRET_FIELD_REGEX.replace(s) { match ->
            "${match.groupValues[1]}***${match.groupValues[3]}"
        }
        s = UNQUOTED_SECRET_FIELD_REGEX.replace(s) { match ->
            "${match.groupValues[1]}***"
        }
        // '138 1234 5678' becomes '138****5678'.
        s = PHONE_REGEX.replace(s) { match ->
            "${match.groupValues[1]}****${match.groupValues[2]}"
        }
        return s
    }
}
