/*
 * Entry point for chat: it finds or creates threads, creates clients, and starts or controls turns
 * per thread, with progress exposed through turnStates.
 */
package com.quatadex.agent.chat

import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.ThreadEntity

import kotlinx.coroutines.flow.StateFlow

interface ChatService {
    /**
     * Maps each thread id to that thread's turn state.
     */
    val turnStates: StateFlow<Map<Long, TurnState>>
    suspend fun getOrCreateGlobalThread(): ThreadEntity
    suspend fun getOrCreateClientThread(clientId: Long): ThreadEntity?
    suspend fun createClient(
        name: String,
        community: String = "",
        phone: String = "",
        status: String = "following",
    ): Pair<ClientEntity, ThreadEntity>
    /**
     * Neither suspends nor returns a result; callers watch turnStates instead.
     */
    fun send(threadId: Long, input: UserInput)
    fun stop(threadId: Long)
    fun regenerateLast(threadId: Long)
}
