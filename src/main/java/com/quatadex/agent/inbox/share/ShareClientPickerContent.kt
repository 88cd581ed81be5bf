/*
 * Holds no state of its own: the caller owns the search text and the submitting flag and gets
 * every action through the callbacks. The client filter is recomputed here on each recomposition.
 */
package com.quatadex.agent.inbox.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.ui.components.kit.DreamListRow
import com.quatadex.agent.ui.components.kit.DreamSectionLabel
import com.quatadex.agent.ui.theme.DreamSpacing

/**
 * The share screen: what is being shared, a search over the clients, a tap on a client files the
 * share into that client's inbox; a new client can be created, or the share cancelled. Taps are
 * off while the share is read or written.
 */
@Composable
fun ShareClientPickerContent(
    items: List<String>,
    clients: List<ClientEntity>,
    searchQuery: String,
    isSubmitting: Boolean,
    onSearchChange: (String) -> Unit,
    onClientClick: (ClientEntity) -> Unit,
    onCreateClient: () -> Unit,
    onCancel: () -> Unit,
) {
    // Trimming affects only matching; the field still shows searchQuery as typed.
    val query = searchQuery.trim()
    // Name and community match ignoring case, and phone by plain substring, so "138" finds every
    // phone containing it; an empty or all-space query shows every client.
    val shown = if (query.isEmpty()) clients else clients.filter {
        it.name.contains(query, ignoreCase = true) || it.community.contains(query, ignoreCase = true) || it.phone.contains(query)
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(modifier = Modifier.safeDrawingPadding().padding(DreamSpacing.lg)) {
            Text("存入哪位客户的收件箱？", style = MaterialTheme.typography.titleLarge)
            DreamSectionLabel("分享内容（${items.size} 项）", Modifier.padding(top = DreamSpacing.md))
            // Only the first five items are listed, while the label counts all of them.
            items.take(5).forEach { Text(it, maxLines = 1, style = MaterialTheme.typography.bodyMedium) }
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchChange,
                label = { Text("搜索客户") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(vertical = DreamSpacing.md),
            )
            // weight(1f) gives the list whatever height the header and button row leave, keeping
            // the buttons on screen.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Keyed by client id so rows keep their identity as the filter changes; ids must
                // be unique, and while submitting each row gets a null onClick.
                items(shown, key = { it.id }) { client ->
                    DreamListRow(
                        title = client.name,
                        subtitle = client.community.ifBlank { null },
                        onClick = if (isSubmitting) null else ({ onClientClick(client) }),
                    )
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Cancel stays enabled during submission, unlike the client rows and the create
                // button.
                TextButton(onClick = onCancel) { Text("取消") }
                TextButton(onClick = onCreateClient, enabled = !isSubmitting) { Text("新建客户") }
            }
        }
    }
}
