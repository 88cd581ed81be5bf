/*
 * The single entry point for memory changes, submitted as commands.
 */
package com.quatadex.agent.memory

/**
 * 记忆写入口：提交一条 [MemoryCommand]，返回提交结果 [CommitResult]。
 */
interface MemoryWriter {
    suspend fun submit(command: MemoryCommand): CommitResult
}
