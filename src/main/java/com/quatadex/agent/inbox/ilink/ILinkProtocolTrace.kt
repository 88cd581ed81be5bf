/*
 * Record of one protocol exchange: direction, endpoint, HTTP status and redacted JSON.
 */
package com.quatadex.agent.inbox.ilink

data class ILinkProtocolTrace(
    val direction: String,
    val endpoint: String,
    val httpStatus: Int,
    val redactedJson: String,
)
