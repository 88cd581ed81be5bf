package com.quatadex.agent.ui.drawer

import com.quatadex.agent.ui.chat.DrawerClientItem

private class ItemKeyProvider3(
    private val key: (DrawerClientItem) -> Any,
    private val items: List<DrawerClientItem>,
) : (Int) -> Any {
    /**
     * Maps a list position to that item's key; p1 must be in range.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
