/*
 * Binds one history record to a callback, giving a no-argument function that forwards that record.
 */
package com.quatadex.agent.ui.sketch

import com.quatadex.agent.sketch.SketchHistoryRecord

class SelectHistoryAction(
    private val onSelectHistory: (SketchHistoryRecord) -> Unit,
    private val item: SketchHistoryRecord
) : () -> Unit {
    override fun invoke() {
        onSelectHistory(item)
    }
}
