package com.quatadex.agent.inbox

import kotlinx.coroutines.flow.StateFlow

/**
 * One place the agent can receive information into.
 */
interface InboxSource {
    val id: String
    /**
     * Always holds a current value; new collectors receive the latest first.
     */
    val status: StateFlow<SourceStatus>

    /** Begin capturing. */
    fun start()

    /** Stop capturing. */
    fun stop()
}
