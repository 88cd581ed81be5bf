/*
 * Records a chosen cutoff: the messages to summarize, the messages kept, and the retained token
 * and turn counts.
 */
package com.quatadex.agent.compaction

data class CutoffSelection(
    val cutoffMsgId: Long,
    val messagesToSummarize: List<MessageSlice>,
    val retainedMessages: List<MessageSlice>,
    val retainedTokens: Int,
    val retainedTurns: Int
)
