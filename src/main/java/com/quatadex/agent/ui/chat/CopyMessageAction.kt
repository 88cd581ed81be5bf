/*
 * Wraps a copy callback as a no-argument action that always passes the text captured at
 * construction.
 */
package com.quatadex.agent.ui.chat

/** Copies the bubble text. */
internal class CopyMessageAction(
    private val onCopyMessage: (String) -> Unit,
    private val effectiveContent: String
) : () -> Unit {
    override fun invoke() {
        onCopyMessage(effectiveContent)
    }
}
