/*
 * One persisted trace record, written to the log file as one JSON object per line.
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.Serializable

@Serializable
data class ILinkRawLogEntry(
    val seq: Long,
    val timestampMillis: Long,
    val direction: String,
    val endpoint: String,
    val httpStatus: Int,
    val sanitizedJson: String,
)
