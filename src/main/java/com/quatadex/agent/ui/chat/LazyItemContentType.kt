/*
 * Turns a per-entry content-type function into an index-based lookup over a fixed entry list.
 */
package com.quatadex.agent.ui.chat

private class LazyItemContentType(
    private val contentType: (ChatTimelineEntry) -> Any?,
    private val items: List<ChatTimelineEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
