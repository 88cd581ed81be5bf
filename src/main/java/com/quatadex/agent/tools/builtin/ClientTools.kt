/*
 * Maps between stored English status codes and Chinese labels: normalizeClientStatus accepts
 * either form and returns the code or null, while formatClientStatusCn passes unknown codes
 * through unchanged.
 */
package com.quatadex.agent.tools.builtin

internal fun normalizeClientStatus(raw: String): String? {
    return when (raw.trim().lowercase()) {
        "following", "跟进中" -> "following"
        "in_progress", "施工/方案中", "施工中" -> "in_progress"
        "completed", "已结案", "已完工" -> "completed"
        "lost", "已流失" -> "lost"
        else -> null
    }
}

internal fun formatClientStatusCn(status: String): String {
    return when (status) {
        "following" -> "跟进中"
        "in_progress" -> "施工中"
        "completed" -> "已结案"
        "lost" -> "已流失"
        else -> status
    }
}
