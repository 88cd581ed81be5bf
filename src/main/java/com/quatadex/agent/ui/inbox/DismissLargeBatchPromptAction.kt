/*
 * Wraps the view model's large-batch prompt dismissal as a plain no-argument action.
 */
package com.quatadex.agent.ui.inbox

private class DismissLargeBatchPromptAction(
    private val viewModel: InboxViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissLargeBatchPrompt()
    }
}
