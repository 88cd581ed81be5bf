package com.quatadex.agent.kb

/**
 * Tokenizer dùng chung cho indexing path và query path.
 */
interface KbTokenizer {
    /**
     * Tokenize text thành chuỗi token để đưa vào index.
     */
    fun tokenizeForIndex(text: String): String

    /**
     * Build MATCH string from raw user query.
     */
    fun buildMatchQuery(rawQuery: String): String?
}
