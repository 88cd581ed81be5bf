/*
 * Bundles inbox items under one session id and source, with a nullable suggested client id and
 * latest source time.
 */
package com.quatadex.agent.ui.inbox

import com.quatadex.agent.data.db.entity.InboxItemEntity

data class InboxNeedsClientSessionUi(
    val sessionId: String,
    val source: String,
    val suggestedClientId: Long?,
    val latestSourceTime: Long,
    val items: List<InboxItemEntity>,
)
