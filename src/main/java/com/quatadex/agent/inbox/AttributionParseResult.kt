/*
 * The outcome of parsing a client-menu reply: a chosen option, deferral to the inbox, or a
 * rejection reason.
 */
package com.quatadex.agent.inbox

sealed interface AttributionParseResult {

    data class SelectedClient(
        val option: ClientMenuOption,
    ) : AttributionParseResult

    data object DeferToInbox : AttributionParseResult

    data class Invalid(val reason: String) : AttributionParseResult
}
