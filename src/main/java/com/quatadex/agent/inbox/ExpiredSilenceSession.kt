/*
 * Wraps a single inbound session state in its own type.
 */
package com.quatadex.agent.inbox

data class ExpiredSilenceSession(
    val session: InboundSessionState,
)
