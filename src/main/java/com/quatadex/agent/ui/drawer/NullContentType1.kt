package com.quatadex.agent.ui.drawer

private object NullContentType1 : (Any?) -> Nothing? {
    /**
     * Gives every item the same null content type, whatever its value.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
