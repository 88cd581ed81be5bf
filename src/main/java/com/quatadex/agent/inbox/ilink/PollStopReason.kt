/*
 * Enumerates the three reasons a poll stop can be tagged with.
 */
package com.quatadex.agent.inbox.ilink

enum class PollStopReason {
    UNBOUND,
    EXPIRED_STALE_TOKEN,
    CANCELLED,
}
