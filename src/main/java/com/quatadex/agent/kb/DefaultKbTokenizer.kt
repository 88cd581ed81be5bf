/*
 * Turns text into space-separated index tokens and into quoted search terms, both from one
 * segmentation pass. splitIntoRuns walks code points and groups them into runs of ASCII word
 * characters or CJK ideographs, treating everything else, accented letters included, as a
 * separator. Indexing emits each word plus every CJK character and adjacent pair. Querying emits
 * only pairs for longer CJK runs, which still match because the index holds every pair.
 */
package com.quatadex.agent.kb

/**
 * Built-in tokenizer that keeps ASCII words whole and indexes CJK ideograph runs via:
 * 1. single-character tokens
 * 2. bigram tokens
 *
 * The same splitting logic is reused for both indexing and query construction so search
 * recall is consistent between the two.
 */
class DefaultKbTokenizer : KbTokenizer {
    override fun tokenizeForIndex(text: String): String {
        if (text.isBlank()) return ""

        // Insertion-ordered set drops repeated tokens but keeps first-seen order, so "中文中文" yields
        // "中 文 中文 文中".
        val tokens = linkedSetOf<String>()
        splitIntoRuns(text).forEach { run ->
            when (run) {
                is TextRun.AlphaNum -> {
                    if (run.value.isNotEmpty()) {
                        tokens += run.value.lowercase()
                    }
                }
                is TextRun.Cjk -> {
                    run.codePoints.forEach { tokens += String(Character.toChars(it)) }
                    // A run of length one yields no pair because this range is empty.
                    for (index in 0 until run.codePoints.size - 1) {
                        tokens += buildString(4) {
                            appendCodePoint(run.codePoints[index])
                            appendCodePoint(run.codePoints[index + 1])
                        }
                    }
                }
            }
        }
        return tokens.joinToString(" ")
    }

    override fun buildMatchQuery(rawQuery: String): String? {
        if (rawQuery.isBlank()) return null

        val terms = linkedSetOf<String>()
        splitIntoRuns(rawQuery).forEach { run ->
            when (run) {
                is TextRun.AlphaNum -> {
                    if (run.value.isNotEmpty()) {
                        // Lowercased like the index tokens so matching ignores case, and wrapped
                        // in double quotes.
                        terms += "\"${run.value.lowercase()}\""
                    }
                }
                is TextRun.Cjk -> {
                    when {
                        // A single ideograph has no pair to form, so it is searched as its own
                        // token, which the index also stores.
                        run.codePoints.size == 1 -> {
                            terms += "\"${String(Character.toChars(run.codePoints[0]))}\""
                        }
                        else -> {
                            // For 中文字 the terms are "中文" and "文字"; the single-character tokens are
                            // not queried.
                            for (index in 0 until run.codePoints.size - 1) {
                                terms += "\"${
                                    buildString(4) {
                                        appendCodePoint(run.codePoints[index])
                                        appendCodePoint(run.codePoints[index + 1])
                                    }
                                }\""
                            }
                        }
                    }
                }
            }
        }

        // Input made only of separators, such as "é!!", produces no runs and is treated like a
        // blank query.
        if (terms.isEmpty()) return null
        return terms.joinToString(" ")
    }

    private fun splitIntoRuns(input: String): List<TextRun> {
        val runs = mutableListOf<TextRun>()
        val ascii = StringBuilder()
        val cjk = mutableListOf<Int>()

        fun flushAscii() {
            if (ascii.isNotEmpty()) {
                runs += TextRun.AlphaNum(ascii.toString())
                ascii.setLength(0)
            }
        }

        fun flushCjk() {
            if (cjk.isNotEmpty()) {
                runs += TextRun.Cjk(cjk.toList())
                cjk.clear()
            }
        }

        var index = 0
        while (index < input.length) {
            // Stepping by code point rather than by char keeps supplementary ideographs (0x20000
            // and up), which span two chars, intact.
            val codePoint = Character.codePointAt(input, index)
            val charCount = Character.charCount(codePoint)
            when {
                isCjkCodePoint(codePoint) -> {
                    flushAscii()
                    cjk += codePoint
                }
                isAsciiWordCodePoint(codePoint) -> {
                    flushCjk()
                    ascii.appendCodePoint(codePoint)
                }
                else -> {
                    // Any other character ends both pending runs, so "a-b" yields the two runs "a"
                    // and "b".
                    flushAscii()
                    flushCjk()
                }
            }
            index += charCount
        }

        // Closes whatever run is still open when the input ends.
        flushAscii()
        flushCjk()
        return runs
    }

    private fun isAsciiWordCodePoint(codePoint: Int): Boolean {
        return codePoint in 'a'.code..'z'.code ||
            codePoint in 'A'.code..'Z'.code ||
            codePoint in '0'.code..'9'.code ||
            codePoint == '_'.code
    }

    /**
     * Unified ideograph blocks, their extensions and compatibility ideographs; hiragana, katakana
     * and hangul fall outside these ranges and act as separators.
     */
    private fun isCjkCodePoint(codePoint: Int): Boolean {
        return codePoint in 0x4E00..0x9FFF ||
            codePoint in 0x3400..0x4DBF ||
            codePoint in 0x20000..0x2A6DF ||
            codePoint in 0x2A700..0x2B73F ||
            codePoint in 0x2B740..0x2B81F ||
            codePoint in 0x2B820..0x2CEAF ||
            codePoint in 0xF900..0xFAFF ||
            codePoint in 0x2F800..0x2FA1F
    }

    private sealed interface TextRun {
        data class AlphaNum(val value: String) : TextRun
        data class Cjk(val codePoints: List<Int>) : TextRun
    }
}
