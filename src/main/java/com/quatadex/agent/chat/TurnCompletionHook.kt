package com.quatadex.agent.chat

/**
 * Hook invoked after an assistant turn fully completes.
 *
 * [NoOp] is the default for callers that don't need the hook.
 *
 * `userMessageId` is the user message that started the turn. `clientId` may be null
 * when the caller has no client for the thread.
 */
interface TurnCompletionHook {
    /**
     * Implementations must accept a null assistantMessageId as well as a null clientId.
     */
    suspend fun onTurnCompleted(
        threadId: Long,
        userMessageId: Long,
        assistantMessageId: Long?,
        clientId: Long?,
    )

    companion object {
        val NoOp: TurnCompletionHook = NoOpTurnCompletionHook
    }
}
