package com.quatadex.agent.kb

/** Stats trả về từ reconcile. */
data class KbReconcileStats(
    val indexedOrUpdated: Int,
    val deleted: Int,
    val unchanged: Int,
)
