/*
 * Adapts a per-item content-type function into a per-index one by indexing into items.
 */
package com.quatadex.agent.ui.inbox

private class InboxScreenContentItemsDefault3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
