/*
 * Targets a single operation by opId; actor and reason default to user values.
 */
package com.quatadex.agent.memory

data class UndoOpCommand(
    val opId: Long,
    val actor: String = "user",
    val reason: String = "用户撤销单条变更",
) : MemoryCommand
