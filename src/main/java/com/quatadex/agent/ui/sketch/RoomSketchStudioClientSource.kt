/*
 * Maps the client DAO's observed entity list into sketch client options, so the studio gets a Flow
 * that re-emits a freshly mapped list whenever the DAO's flow emits.
 */
package com.quatadex.agent.ui.sketch

import com.quatadex.agent.data.db.dao.ClientDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomSketchStudioClientSource(
    private val clientDao: ClientDao,
) : SketchStudioClientSource {
    override fun observeClients(): Flow<List<SketchClientOption>> {
        return clientDao.observeAll().map { entities ->
            entities.map { entity ->
                SketchClientOption(
                    id = entity.id,
                    name = entity.name,
                    community = entity.community,
                )
            }
        }
    }
}
