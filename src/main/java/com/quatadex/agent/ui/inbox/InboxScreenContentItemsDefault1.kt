package com.quatadex.agent.ui.inbox

// Default content type for lazy list items.
private object InboxScreenContentItemsDefault1 : (Any?) -> Any? {
    /**
     * Null for every item puts all rows in one shared content type.
     */
    override fun invoke(item: Any?): Void? = null
}
