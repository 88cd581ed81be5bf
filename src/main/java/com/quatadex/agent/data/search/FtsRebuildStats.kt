/*
 * Counts of indexed messages and knowledge-base chunks, tagged with tokenizer version.
 */
package com.quatadex.agent.data.search

data class FtsRebuildStats(
    val messagesIndexed: Int,
    val kbChunksIndexed: Int,
    val tokenizerVersion: String = CjkTokenizer.TOKENIZER_VERSION
)
