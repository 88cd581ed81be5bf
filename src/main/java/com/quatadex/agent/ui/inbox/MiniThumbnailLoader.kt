/*
 * Suspends while decoding a scaled thumbnail from the item's `mediaPath`.
 */
package com.quatadex.agent.ui.inbox

import com.quatadex.agent.data.db.entity.InboxItemEntity

private class MiniThumbnailLoader(private val item: InboxItemEntity) {
    suspend operator fun invoke(): DecodedThumbnail = decodeScaledThumbnail(item.mediaPath, 128)
}
