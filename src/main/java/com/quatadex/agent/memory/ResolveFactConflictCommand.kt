package com.quatadex.agent.memory

/**
 * 冲突二次询问决策命令。
 * - `accept == true`：采用新值。
 * - `accept == false`：拒绝新值。
 */
data class ResolveFactConflictCommand(
    val batchId: String = newBatchId(),
    val actor: String = "user",
    val conflictId: Long,
    val accept: Boolean,
    val reason: String = if (accept) "用户确认采用冲突新值" else "用户拒绝冲突新值",
) : MemoryCommand
