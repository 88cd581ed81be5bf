/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.quatadex.agent.ui.drawer

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
