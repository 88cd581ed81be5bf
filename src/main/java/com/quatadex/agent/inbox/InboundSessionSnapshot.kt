/*
 * Serializable record of inbound sessions in open, awaiting and ready lists under one binding id.
 */
package com.quatadex.agent.inbox

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
data class InboundSessionSnapshot(
    val bindingId: String = "",
    val open: List<InboundSessionState> = emptyList(),
    val awaiting: List<InboundSessionState> = emptyList(),
    val ready: List<InboundSessionState> = emptyList(),
)
