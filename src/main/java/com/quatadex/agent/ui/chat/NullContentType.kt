/*
 * Content-type function that returns null for every timeline entry.
 */
package com.quatadex.agent.ui.chat

private object NullContentType : (ChatTimelineEntry) -> Nothing? {
    override fun invoke(entry: ChatTimelineEntry): Nothing? = null
}
