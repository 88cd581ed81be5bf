package com.quatadex.agent.ui.drawer

/** Content type for drawer client items; always null. */
internal object ClientDrawerNullKey : (Any) -> Any? {
    /**
     * Every item gets the same null content type, so all rows share one type.
     */
    override fun invoke(item: Any) = null
}
