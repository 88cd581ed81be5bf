/*
 * Default snapshot provider that ignores both arguments and returns an empty string.
 */
package com.quatadex.agent.chat

internal object EmptyMemorySnapshotProvider : MemorySnapshotProvider {
    override suspend fun getMemorySnapshot(
        clientId: Long?,
        isGlobalThread: Boolean,
    ): String = ""
}
