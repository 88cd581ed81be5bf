/*
 * Shows a search hit's snippet as text limited to two lines, ending in an ellipsis when it runs
 * longer.
 */
package com.quatadex.agent.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.quatadex.agent.data.search.MessageSearchHit

@Composable
internal fun HistoryHitSnippet(hit: MessageSearchHit) {
    Text(
        text = hit.snippet,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
    )
}
