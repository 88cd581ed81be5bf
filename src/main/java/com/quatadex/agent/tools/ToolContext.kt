package com.quatadex.agent.tools

/**
 * Per-invocation context handed to [Tool.execute]. Carries identity used by tools
 * to scope writes to the correct client/thread.
 */
data class ToolContext(
    val threadId: Long,
    val clientId: Long?,
    val isGlobalThread: Boolean,
    val turnMessageId: Long,
)
