/*
 * Content-type function that gives every item the same null type.
 */
package com.quatadex.agent.ui.admin

internal object NestedItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
