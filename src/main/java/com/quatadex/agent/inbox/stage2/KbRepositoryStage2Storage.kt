/*
 * Adapts KbRepository to Stage2KbStorage. Session notes are written at the given relative path
 * under an access scope built from the client id, and an overview refresh is passed straight
 * through to the repository.
 */
package com.quatadex.agent.inbox.stage2

import com.quatadex.agent.kb.KbRepository
import com.quatadex.agent.kb.KbWriteResult
import com.quatadex.agent.kb.PathPolicy

class KbRepositoryStage2Storage(
    private val kbRepository: KbRepository,
) : Stage2KbStorage {
    override suspend fun writeSessionNote(clientId: Long, relativePath: String, content: String): KbWriteResult {
        return kbRepository.writeFile(relativePath, content, PathPolicy.AccessScope(clientId, false))
    }

    override suspend fun refreshClientOverview(clientId: Long) {
        kbRepository.refreshClientOverview(clientId)
    }
}
