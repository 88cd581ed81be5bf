package com.quatadex.agent.ui.drawer

import com.quatadex.agent.ui.chat.DrawerClientItem

private class ItemContentTypeProvider3(
    private val contentType: (DrawerClientItem) -> Any?,
    private val items: List<DrawerClientItem>,
) : (Int) -> Any? {
    /**
     * Looks up items[p1] first, so an out-of-range index throws here.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
