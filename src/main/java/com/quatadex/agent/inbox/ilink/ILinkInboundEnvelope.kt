/*
 * Pairs an ILinkWeixinMessage with its raw JSON string, kept side by side.
 */
package com.quatadex.agent.inbox.ilink

data class ILinkInboundEnvelope(
    val message: ILinkWeixinMessage,
    val rawJson: String,
)
