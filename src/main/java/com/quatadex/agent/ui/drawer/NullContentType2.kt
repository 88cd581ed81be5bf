package com.quatadex.agent.ui.drawer

private object NullContentType2 : (Any?) -> Nothing? {
    /**
     * Returns null for any input, so all items share one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
