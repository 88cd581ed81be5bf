/*
 * Called before a turn with the thread's estimated context tokens; it reports its compacting state
 * through onCompactingChanged.
 */
package com.quatadex.agent.chat

interface CompactionHook {
    suspend fun prepareBeforeTurn(
        threadId: Long,
        estimatedContextTokens: Int,
        onCompactingChanged: (Boolean) -> Unit,
    )

    companion object {
        // Does nothing and never invokes the callback.
        val NoOp: CompactionHook = object : CompactionHook {
            override suspend fun prepareBeforeTurn(
                threadId: Long,
                estimatedContextTokens: Int,
                onCompactingChanged: (Boolean) -> Unit,
            ) = Unit
        }
    }
}
