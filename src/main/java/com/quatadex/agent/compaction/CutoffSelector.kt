/*
 * Picks where to split a conversation so older messages can be summarized and a recent tail kept.
 * Split points are user messages outside a tool-call exchange. The rightmost one whose tail meets
 * a minimum user-turn count and token share wins. Emergency relaxation lowers the turn minimum to
 * one, then the token minimum to zero.
 */
package com.quatadex.agent.compaction

import com.quatadex.agent.data.db.entity.MessageEntity
import kotlin.math.ceil

object CutoffSelector {

  const val DEFAULT_MIN_RETAINED_TURNS = 8

  const val DEFAULT_MIN_RETAINED_TOKEN_RATIO = 0.30

  fun selectCutoffFromEntities(
    activeCompleteMessages: List<MessageEntity>,
    minRetainedTurns: Int = DEFAULT_MIN_RETAINED_TURNS,
    minRetainedTokenRatio: Double = DEFAULT_MIN_RETAINED_TOKEN_RATIO,
    allowEmergencyTurnRelaxation: Boolean = false,
  ): CutoffSelection? =
    selectCutoff(
      messages = activeCompleteMessages.map {
        // Estimates are floored at 1, and any non-blank tool-call JSON marks the slice as having
        // tool calls.
        MessageSlice(
          id = it.id,
          role = it.role,
          tokenEstimate = it.tokenEstimate.coerceAtLeast(1),
          hasToolCalls = !it.toolCallsJson.isNullOrBlank(),
        )
      },
      minRetainedTurns = minRetainedTurns,
      minRetainedTokenRatio = minRetainedTokenRatio,
      allowEmergencyTurnRelaxation = allowEmergencyTurnRelaxation,
    )

  fun selectCutoff(
    messages: List<MessageSlice>,
    minRetainedTurns: Int = DEFAULT_MIN_RETAINED_TURNS,
    minRetainedTokenRatio: Double = DEFAULT_MIN_RETAINED_TOKEN_RATIO,
    allowEmergencyTurnRelaxation: Boolean = false,
  ): CutoffSelection? {
    // Index 0 is never a split point, so at least two messages are needed for a non-empty
    // summarized part.
    if (messages.size < 2) return null
    val validSplits = findValidUserSplitIndices(messages)
    if (validSplits.isEmpty()) return null

    val totalTokens = messages.sumOf { it.tokenEstimate.coerceAtLeast(0) }
    // The ratio is clamped to 0..1 and rounded up: 1000 total tokens at 0.30 gives a target of
    // 300.
    val targetTokens = ceil(totalTokens * minRetainedTokenRatio.coerceIn(0.0, 1.0)).toInt()
    val targetTurns = minRetainedTurns.coerceAtLeast(1)

    pickRightmostSplit(messages, validSplits, targetTurns, targetTokens)?.let { return it }

    // Relax the turn requirement first, then the token requirement as well.
    if (allowEmergencyTurnRelaxation) {
      pickRightmostSplit(messages, validSplits, 1, targetTokens)?.let { return it }
      // Every split starts at a user message, so with one turn and zero tokens this succeeds
      // whenever any valid split exists.
      return pickRightmostSplit(messages, validSplits, 1, 0)
    }
    return null
  }

  private fun pickRightmostSplit(
    messages: List<MessageSlice>,
    validSplits: List<Int>,
    requiredTurns: Int,
    requiredTokens: Int,
  ): CutoffSelection? {
    for (splitIndex in validSplits.indices.reversed()) {
      val slicePos = validSplits[splitIndex]
      val retained = messages.subList(slicePos, messages.size)
      val retainedTurns = retained.count { it.role == "user" }
      val retainedTokens = retained.sumOf { it.tokenEstimate.coerceAtLeast(0) }
      if (retainedTurns >= requiredTurns && retainedTokens >= requiredTokens) {
        // slicePos is at least 1, so this list is non-empty and last() has an element.
        val foldable = messages.subList(0, slicePos)
        return CutoffSelection(
          cutoffMsgId = foldable.last().id,
          messagesToSummarize = foldable.toList(),
          retainedMessages = retained.toList(),
          retainedTokens = retainedTokens,
          retainedTurns = retainedTurns,
        )
      }
    }
    return null
  }

  // A user message is a valid split point unless it falls between an assistant tool call
  // and the end of its run of tool results.
  private fun findValidUserSplitIndices(messages: List<MessageSlice>): List<Int> {
    val indices = mutableListOf<Int>()
    var inToolTail = false
    for (i in messages.indices) {
      val current = messages[i]
      if (i > 0 && current.role == "user" && !inToolTail) {
        indices += i
      }
      when (current.role) {
        "assistant" -> inToolTail = current.hasToolCalls
        "tool" -> if (i + 1 >= messages.size || messages[i + 1].role != "tool") inToolTail = false
        else -> inToolTail = false
      }
    }
    return indices
  }
}
