/*
 * Point-in-time view of connection state with derived binding checks.
 */
package com.quatadex.agent.inbox.ilink

data class ILinkStateSnapshot(
    val hasBotToken: Boolean,
    val getUpdatesBuf: String,
    val sessionState: String,
    val lastPollOkAt: Long?,
    val apiBaseUrl: String,
) {
    /**
     * Needs both a token and session state "ok".
     */
    val isBoundAndActive: Boolean get() = hasBotToken && sessionState == "ok"
    /**
     * Ignores whether a token is present.
     */
    val isExpired: Boolean get() = sessionState == "expired"
}
