/*
 * Binds one fact to an edit callback, giving a no-argument click action.
 */
package com.quatadex.agent.ui.admin

internal class ClientFactEditAction(
    private val onOpenEditFact: (ClientFactUi) -> Unit,
    private val fact: ClientFactUi,
) : () -> Unit {
    override fun invoke() = onOpenEditFact(fact)
}
