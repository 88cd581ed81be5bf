/*
 * Result of an offload step: final text, attachments, offload flag and optional path.
 */
package com.quatadex.agent.compaction

import com.quatadex.agent.chat.AttachmentDraft

data class OffloadedInput(
  val text: String,
  val attachments: List<AttachmentDraft>,
  val wasOffloaded: Boolean = false,
  val relativeWorkspacePath: String? = null,
)
