/*
 * Handles one polled update batch at a given time and returns a commit result.
 */
package com.quatadex.agent.inbox.ilink

interface ILinkBatchProcessor {
    suspend fun processPollBatch(
        response: ILinkGetUpdatesResponse,
        nowMillis: Long,
    ): ILinkPollCommitResult
}
