/*
 * Maps a list index to its content type via `items[index]`.
 */
package com.quatadex.agent.ui.inbox

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
