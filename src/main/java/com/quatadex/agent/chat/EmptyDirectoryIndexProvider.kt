/*
 * Default provider that ignores both arguments and returns an empty string.
 */
package com.quatadex.agent.chat

internal object EmptyDirectoryIndexProvider : DirectoryIndexProvider {
    override suspend fun getDirectoryIndex(
        clientId: Long?,
        isGlobalThread: Boolean,
    ): String = ""
}
