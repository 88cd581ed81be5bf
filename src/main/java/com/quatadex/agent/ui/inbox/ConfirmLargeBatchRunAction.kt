/*
 * Wraps the view model's large-batch confirmation as a plain no-argument action.
 */
package com.quatadex.agent.ui.inbox

private class ConfirmLargeBatchRunAction(
    private val viewModel: InboxViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmLargeBatchRun()
    }
}
