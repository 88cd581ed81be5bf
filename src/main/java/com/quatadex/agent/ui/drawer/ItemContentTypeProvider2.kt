package com.quatadex.agent.ui.drawer

import com.quatadex.agent.ui.chat.DrawerClientItem

private class ItemContentTypeProvider2(
    private val contentType: (DrawerClientItem) -> Any?,
    private val items: List<DrawerClientItem>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when p1 is not a valid index into items.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
