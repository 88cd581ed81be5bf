/*
 * No-argument callback that forwards to dismissLargeBatchConfirmDialog on the given
 * AdminViewModel.
 */
package com.quatadex.agent.ui.admin

private class DismissLargeBatchConfirmDialogAction(
    private val receiver: AdminViewModel,
) : Function0<Unit> {
    override fun invoke() {
        receiver.dismissLargeBatchConfirmDialog()
    }
}
