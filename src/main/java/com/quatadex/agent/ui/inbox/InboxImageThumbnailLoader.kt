package com.quatadex.agent.ui.inbox

import com.quatadex.agent.data.db.entity.InboxItemEntity
import kotlinx.coroutines.CoroutineScope

private class InboxImageThumbnailLoader(
    private val item: InboxItemEntity,
) : suspend CoroutineScope.() -> DecodedThumbnail? {
    /**
     * Uses the 360 bound for inbox list thumbnails. It returns the whole decoded thumbnail, not
     * just its bitmap.
     */
    override suspend fun invoke(scope: CoroutineScope): DecodedThumbnail? =
        decodeScaledThumbnail(item.mediaPath, 360)
}
