/*
 * Minimal per-message view used by CutoffSelector for split decisions.
 */
package com.quatadex.agent.compaction

data class MessageSlice(
  val id: Long,
  val role: String,
  val tokenEstimate: Int,
  val hasToolCalls: Boolean = false,
)
