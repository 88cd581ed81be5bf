package com.quatadex.agent.ui.drawer

import com.quatadex.agent.ui.chat.DrawerClientItem

private class ItemKeyProvider2(
    private val key: (DrawerClientItem) -> Any,
    private val items: List<DrawerClientItem>,
) : (Int) -> Any {
    /**
     * The index must be within items, or this throws before key runs.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
