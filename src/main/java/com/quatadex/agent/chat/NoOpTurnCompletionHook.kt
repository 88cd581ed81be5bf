/*
 * A completion hook that ignores every completed turn; its callback body is empty.
 */
package com.quatadex.agent.chat

internal object NoOpTurnCompletionHook : TurnCompletionHook {
    override suspend fun onTurnCompleted(
        threadId: Long,
        userMessageId: Long,
        assistantMessageId: Long?,
        clientId: Long?,
    ) {}
}
