/*
 * Maps a list index to its key via `items[index]`.
 */
package com.quatadex.agent.ui.inbox

private class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
