/*
 * Suspend lookup of directory index text for a client or global thread, with an empty default.
 */
package com.quatadex.agent.chat

interface DirectoryIndexProvider {
    suspend fun getDirectoryIndex(
        clientId: Long?,
        isGlobalThread: Boolean,
    ): String

    companion object {
        val Empty: DirectoryIndexProvider = EmptyDirectoryIndexProvider
    }
}
