/*
 * Binds one inbox item so that invoking it passes that item to the preview callback.
 */
package com.quatadex.agent.ui.inbox

import com.quatadex.agent.data.db.entity.InboxItemEntity

private class PreviewItemAction(
    private val onPreviewItem: (InboxItemEntity) -> Unit,
    private val imgItem: InboxItemEntity,
) : () -> Unit {
    override fun invoke() {
        onPreviewItem(imgItem)
    }
}
