package com.quatadex.agent.ui.drawer

import com.quatadex.agent.ui.chat.DrawerClientItem

private class ItemContentTypeProvider(
    private val contentType: (DrawerClientItem) -> Any?,
    private val items: List<DrawerClientItem>,
) : (Int) -> Any? {
    /**
     * Maps a position to its item's type; index must be a valid index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
