package com.quatadex.agent.kb

import com.quatadex.agent.data.db.entity.KbChunkEntity
import com.quatadex.agent.data.db.entity.KbFileEntity

/** Row trả từ [KbIndexStore.searchChunks] — chunk khớp kèm file chứa nó. */
data class KbSearchHitRow(
    val file: KbFileEntity,
    val chunk: KbChunkEntity,
)
