/*
 * Maps each envelope of a poll response into inbox entities, then passes them with the response to
 * the state repository, which builds the commit result.
 */
package com.quatadex.agent.inbox.ilink

class DefaultILinkBatchProcessor(
    private val mapper: ILinkInboundMapper,
    private val stateRepository: ILinkStateRepository,
) : ILinkBatchProcessor {

    override suspend fun processPollBatch(
        response: ILinkGetUpdatesResponse,
        nowMillis: Long,
    ): ILinkPollCommitResult {
        val allEntities = response.msgs.flatMap { envelope ->
            mapper.mapAll(envelope, nowMillis).map { message ->
                val sessionId = envelope.message.sessionId?.takeUnless { it.isBlank() }
                    ?: message.fromUserId.takeUnless { it.isBlank() }
                    ?: "default"
                message.toInboxItemEntity(sessionId, nowMillis)
            }
        }
        return stateRepository.handlePollResult(
            response,
            allEntities,
            nowMillis,
        )
    }
}
