/*
 * Converts a user query into a full-text MATCH expression that lines up with the tokens
 * CjkTokenizer writes. A query made up of nothing but a 3-4-4 phone number is first collapsed to
 * its 11 digits. The text is then split with the tokenizer's CJK and ASCII tests. Each term is
 * double-quoted, and the terms are joined by spaces. The result is null when nothing searchable
 * remains.
 */
package com.quatadex.agent.data.search

import kotlin.text.Regex

object FtsQueryBuilder {
    private val formattedPhoneQueryRegex = Regex("^\\s*(1\\d{2})[-\\s](\\d{4})[-\\s](\\d{4})\\s*$")

    fun buildMatchQuery(rawQuery: String): String? {
        val trimmed = rawQuery.trim()
        if (trimmed.isEmpty()) return null

        val normalizedQuery = formattedPhoneQueryRegex.matchEntire(trimmed)?.let { match ->
            match.groupValues[1] + match.groupValues[2] + match.groupValues[3]
        } ?: trimmed

        val terms = mutableListOf<String>()
        var index = 0
        while (index < normalizedQuery.length) {
            val codePoint = normalizedQuery.codePointAt(index)
            when {
                CjkTokenizer.isCjkCodePoint(codePoint) -> {
                    val chars = mutableListOf<String>()
                    while (index < normalizedQuery.length) {
                        val nextCp = normalizedQuery.codePointAt(index)
                        if (!CjkTokenizer.isCjkCodePoint(nextCp)) break
                        chars += String(Character.toChars(nextCp))
                        index += Character.charCount(nextCp)
                    }
                    // A lone character matches the tokenizer's single-character token.
                    if (chars.size == 1) {
                        terms += quoteTerm(chars.first())
                    } else {
                        // Longer CJK runs become a phrase of consecutive bigrams
                        val bigramTerm = (0 until chars.size - 1)
                            .map { i -> chars[i] + chars[i + 1] }
                            .joinToString(" ")
                        terms += quoteTerm(bigramTerm)
                    }
                }

                CjkTokenizer.isAsciiWordChar(codePoint) -> {
                    val start = index
                    while (index < normalizedQuery.length) {
                        val nextCp = normalizedQuery.codePointAt(index)
                        if (!CjkTokenizer.isAsciiWordChar(nextCp)) break
                        index += Character.charCount(nextCp)
                    }
                    // Terms are lowercased to match the indexed tokens. Four digits typed alone
                    // still match the last-four-digit tokens.
                    terms += quoteTerm(normalizedQuery.substring(start, index).lowercase())
                }

                else -> {
                    index += Character.charCount(codePoint)
                }
            }
        }

        // A query of only separators, such as "!!!", yields null.
        if (terms.isEmpty()) return null
        return terms.joinToString(" ")
    }

    /**
     * Removes embedded double quotes, so "a\"b" becomes "\"ab\"".
     */
    private fun quoteTerm(term: String): String {
        return "\"${term.replace("\"", "")}\""
    }
}
