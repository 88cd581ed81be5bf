package com.quatadex.agent.ui.drawer

import com.quatadex.agent.ui.chat.DrawerClientItem

private class ItemKeyProvider1(
    private val key: (DrawerClientItem) -> Any,
    private val items: List<DrawerClientItem>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when p1 is outside the indices of items.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
