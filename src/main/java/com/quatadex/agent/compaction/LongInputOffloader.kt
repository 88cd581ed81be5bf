/*
 * Declares a suspending step that takes input text and existing attachments and returns an
 * OffloadedInput. The companion supplies a default threshold constant and a NoOp implementation.
 */
package com.quatadex.agent.compaction

import com.quatadex.agent.chat.AttachmentDraft

interface LongInputOffloader {

  suspend fun offloadIfNeeded(
    clientId: Long?,
    text: String,
    existingAttachments: List<AttachmentDraft>,
  ): OffloadedInput

  companion object {
    const val DEFAULT_THRESHOLD_TOKENS = 8000

    /**
     * Passes text and attachments through unchanged, leaving wasOffloaded false and the path null.
     */
    val NoOp: LongInputOffloader =
      object : LongInputOffloader {
        override suspend fun offloadIfNeeded(
          clientId: Long?,
          text: String,
          existingAttachments: List<AttachmentDraft>,
        ): OffloadedInput =
          OffloadedInput(
            text = text,
            attachments = existingAttachments,
          )
      }
  }
}
