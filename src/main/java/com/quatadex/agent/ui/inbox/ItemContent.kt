/*
 * Renders one lazy-list slot by casting `items[index]` to `InboxItemEntity`, so the list must hold
 * only those. The click lambda is remembered per callback and item, so the tile keeps the same
 * lambda across recompositions.
 */
package com.quatadex.agent.ui.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quatadex.agent.data.db.entity.InboxItemEntity

private class ItemContent(
    private val items: List<Any>,
    private val onPreviewItem: (InboxItemEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as InboxItemEntity
        val onClick = remember(onPreviewItem, item) { { onPreviewItem(item) } }
        InboxImageThumbnailTile(item, onClick)
    }
}
