package com.quatadex.agent.ui.drawer

import com.quatadex.agent.ui.chat.DrawerClientItem

private class ItemKeyProvider(
    private val key: (DrawerClientItem) -> Any,
    private val items: List<DrawerClientItem>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside the indices of items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
