package com.quatadex.agent.ui.chat

/** Toggles read-aloud for a message via callback or UI placeholder fallback. */
internal class ReadAloudToggleAction(
    private val onToggleReadAloud: ((Long, String) -> Unit)?,
    private val item: ChatMessageItem,
    private val effectiveContent: String,
    private val onTtsPlaceholder: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // A local copy lets one value be null-checked and then called. Without a callback, the
        // placeholder runs instead.
        val toggle = onToggleReadAloud
        if (toggle != null) {
            toggle(item.id, effectiveContent)
        } else {
            onTtsPlaceholder()
        }
    }
}
