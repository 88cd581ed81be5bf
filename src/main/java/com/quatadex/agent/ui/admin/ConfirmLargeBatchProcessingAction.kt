/*
 * Wraps confirmLargeBatchProcessing on the given AdminViewModel as a no-argument callback.
 */
package com.quatadex.agent.ui.admin

private class ConfirmLargeBatchProcessingAction(
    private val receiver: AdminViewModel,
) : Function0<Unit> {
    override fun invoke() {
        receiver.confirmLargeBatchProcessing()
    }
}
