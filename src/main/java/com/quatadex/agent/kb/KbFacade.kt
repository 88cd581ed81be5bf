/*
 * Declares the suspend entry points for proposing and resolving KB writes and listing directories,
 * each returning a result type.
 */
package com.quatadex.agent.kb

import com.quatadex.agent.tools.ToolContext

/** Façade của KB layer. */
interface KbFacade {
    suspend fun proposeWrite(rawPath: String, content: String, ctx: ToolContext): KbWriteResult

    suspend fun resolveSharedWrite(id: String, threadId: Long, approve: Boolean): KbWriteResult

    /**
     * Directory listing is limited to the given access scope.
     */
    suspend fun listDirectory(rawPath: String, scope: PathPolicy.AccessScope): KbListResult
}
