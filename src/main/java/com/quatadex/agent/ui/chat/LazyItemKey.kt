/*
 * Turns a per-entry key function into an index-based lookup over a fixed entry list.
 */
package com.quatadex.agent.ui.chat

private class LazyItemKey(
    private val key: (ChatTimelineEntry) -> Any,
    private val items: List<ChatTimelineEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
