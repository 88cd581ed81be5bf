/*
 * Requests undoing one batch by its id; actor defaults to "user".
 */
package com.quatadex.agent.memory

data class UndoBatchCommand(
    val batchId: String,
    val actor: String = "user",
    val reason: String = "用户整批撤销变更",
) : MemoryCommand
