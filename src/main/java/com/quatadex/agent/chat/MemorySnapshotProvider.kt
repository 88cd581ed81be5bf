/*
 * Suspend lookup of memory snapshot text for a client or global thread, with an empty default.
 */
package com.quatadex.agent.chat

interface MemorySnapshotProvider {
    suspend fun getMemorySnapshot(
        clientId: Long?,
        isGlobalThread: Boolean,
    ): String

    companion object {
        val Empty: MemorySnapshotProvider = EmptyMemorySnapshotProvider
    }
}
