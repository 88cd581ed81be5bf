/*
 * Lets a writer run a multi-step change atomically without depending on a concrete database.
 */
package com.quatadex.agent.memory

/**
 * 事务抽象：让写入器在一个事务内执行整段操作。
 *
 * 调用契约：
 * - [runInTransaction] 须**原子执行整个 [block]**：一处失败全部回滚。
 * - 异常必须原样传播。
 */
interface MemoryTransactionRunner {
    suspend fun <T> runInTransaction(block: suspend () -> T): T
}
