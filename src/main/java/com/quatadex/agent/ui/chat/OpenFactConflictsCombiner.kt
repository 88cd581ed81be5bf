package com.quatadex.agent.ui.chat

import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.data.db.entity.FactConflictEntity
import com.quatadex.agent.ui.components.FactConflictUiItem

/** Joins a client's open fact conflicts with its confirmed facts into the cards shown in chat. */
internal class OpenFactConflictsCombiner : suspend (
    List<FactConflictEntity>,
    List<ClientFactEntity>,
) -> List<FactConflictUiItem> {
    override suspend fun invoke(
        conflicts: List<FactConflictEntity>,
        facts: List<ClientFactEntity>,
    ): List<FactConflictUiItem> = buildFactConflictUiItems(conflicts, facts)
}
