package com.quatadex.agent.ui.drawer

import com.quatadex.agent.ui.chat.DrawerClientItem

private class ItemContentTypeProvider1(
    private val contentType: (DrawerClientItem) -> Any?,
    private val items: List<DrawerClientItem>,
) : (Int) -> Any? {
    /**
     * Maps a position to its item's type; p1 must be a valid index.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
