package com.quatadex.agent.inbox.ilink

/**
 * State, token and generation held for a poll round.
 */
internal class ILinkPollLease(
    val state: ILinkStateSnapshot,
    val token: String?,
    val generation: Long,
)
