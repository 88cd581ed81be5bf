/*
 * Fans one turn-completion event out to a list of hooks, calling each in list order with the same
 * arguments.
 */
package com.quatadex.agent.chat

class CompositeTurnCompletionHook(
    private val hooks: List<TurnCompletionHook>,
) : TurnCompletionHook {
    override suspend fun onTurnCompleted(
        threadId: Long,
        userMessageId: Long,
        assistantMessageId: Long?,
        clientId: Long?,
    ) {
        hooks.forEach { hook ->
            runCatching {
                hook.onTurnCompleted(
                    threadId = threadId,
                    userMessageId = userMessageId,
                    assistantMessageId = assistantMessageId,
                    clientId = clientId,
                )
            }
        }
    }
}
