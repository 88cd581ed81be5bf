/*
 * Turns raw text into a space-separated token string for a full-text index. CJK runs yield each
 * character plus every adjacent pair, ASCII letter and digit runs are lowercased, and digit runs
 * of seven or more also add their last four digits. Phone numbers written as 138-1234-5678 are
 * joined into 13812345678 and its last four digits. Every other character only separates tokens.
 * FtsQueryBuilder reuses the two classification helpers so that queries split text the same way.
 */
package com.quatadex.agent.data.search

import kotlin.text.Regex

object CjkTokenizer : SearchFacade {
    /**
     * FtsRebuildStats uses this as its default tokenizerVersion.
     */
    const val TOKENIZER_VERSION = "1"

    /**
     * Matches 11 digits starting with 1, grouped 3-4-4 by a hyphen or one whitespace character,
     * with no digit directly before or after.
     */
    private val formattedPhoneRegex = Regex("(?<!\\d)(1\\d{2})[-\\s](\\d{4})[-\\s](\\d{4})(?!\\d)")

    /**
     * Tokens may repeat: "138-1234-5678" gives 138, 1234 and 5678 from the scan, then 13812345678
     * and a second 5678 from the regex.
     */
    fun tokenize(rawText: String): String {
        if (rawText.isBlank()) return ""

        val tokens = mutableListOf<String>()
        var index = 0
        while (index < rawText.length) {
            // Stepping by whole code points keeps supplementary ideographs, stored as surrogate
            // pairs, intact.
            val codePoint = rawText.codePointAt(index)
            when {
                isCjkCodePoint(codePoint) -> {
                    val chars = mutableListOf<String>()
                    while (index < rawText.length) {
                        val nextCp = rawText.codePointAt(index)
                        if (!isCjkCodePoint(nextCp)) break
                        chars += String(Character.toChars(nextCp))
                        index += Character.charCount(nextCp)
                    }
                    // Index each CJK character on its own plus every adjacent pair (bigram)
                    tokens += chars
                    // "中文字" gives 中, 文, 字, 中文, 文字; a run of one character adds no pair.
                    for (i in 0 until chars.size - 1) {
                        tokens += chars[i] + chars[i + 1]
                    }
                }

                isAsciiWordChar(codePoint) -> {
                    val start = index
                    while (index < rawText.length) {
                        val nextCp = rawText.codePointAt(index)
                        if (!isAsciiWordChar(nextCp)) break
                        index += Character.charCount(nextCp)
                    }
                    val token = rawText.substring(start, index).lowercase()
                    tokens += token
                    // Long digit runs are also indexed by their last four digits
                    if (token.length >= 7 && token.all { it.isDigit() }) {
                        // "13812345678" also adds "5678".
                        tokens += token.takeLast(4)
                    }
                }

                else -> {
                    // Skipped characters include punctuation, spaces and non-ASCII letters outside
                    // the CJK ranges.
                    index += Character.charCount(codePoint)
                }
            }
        }

        // Runs on the original text, independently of the scan above.
        formattedPhoneRegex.findAll(rawText).forEach { match ->
            val normalized = match.groupValues[1] + match.groupValues[2] + match.groupValues[3]
            tokens += normalized
            tokens += normalized.takeLast(4)
        }

        return tokens.joinToString(" ")
    }

    /**
     * Covers the Unicode CJK ideograph blocks, compatibility ideographs, hiragana and katakana,
     * Hangul syllables, and supplementary ideographs from 0x20000.
     */
    internal fun isCjkCodePoint(codePoint: Int): Boolean {
        return codePoint in 0x4E00..0x9FFF ||
            codePoint in 0x3400..0x4DBF ||
            codePoint in 0xF900..0xFAFF ||
            codePoint in 0x3040..0x30FF ||
            codePoint in 0xAC00..0xD7AF ||
            codePoint in 0x20000..0x2EBFF
    }

    internal fun isAsciiWordChar(codePoint: Int): Boolean {
        return codePoint in '0'.code..'9'.code ||
            codePoint in 'A'.code..'Z'.code ||
            codePoint in 'a'.code..'z'.code
    }
}
