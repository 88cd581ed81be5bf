/*
 * Binds one search hit to the select callback, so calling it with no arguments selects that hit.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.data.search.MessageSearchHit

internal class HistoryHitSelector(
    private val onSelectHit: (MessageSearchHit) -> Unit,
    private val hit: MessageSearchHit,
) : () -> Unit {
    override fun invoke() = onSelectHit(hit)
}
