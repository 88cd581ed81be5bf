/*
 * Renders one client row of a lazy send-target list and marks the row whose id equals the
 * currently associated client. A click sends the pending sketch record to that client through a
 * SendTargetClick handler. The handler is built from the callback, the pending record, the option
 * and the shared sendTargetRecord state. It is remembered, so recompositions reuse it while those
 * keys stay the same.
 */
package com.quatadex.agent.ui.sketch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.quatadex.agent.sketch.SketchHistoryRecord
import com.quatadex.agent.ui.components.kit.DreamAvatarTile
import com.quatadex.agent.ui.components.kit.DreamColors
import com.quatadex.agent.ui.components.kit.DreamInsetDivider
import com.quatadex.agent.ui.components.kit.DreamListRow

@Composable
internal fun LazyItemScope.SketchClientOptionItem(
    items: List<SketchClientOption>,
    index: Int,
    currentAssociatedClientId: Long?,
    onSendToChatTarget: (Long, Long?) -> Unit,
    pendingSendRecord: SketchHistoryRecord,
    sendTargetRecord: MutableState<SketchHistoryRecord?>
) {
    // index must lie within items, or the lookup throws.
    val option = items[index]
    // A null currentAssociatedClientId never matches, so no row is then marked current.
    val isCurrent = currentAssociatedClientId == option.id
    DreamListRow(
        title = option.name,
        modifier = Modifier.testTag("btn_sketch_send_target_client_${option.id}"),
        supporting = option.community.ifBlank { "客户专属窗口" },
        trailing = if (isCurrent) "当前" else null,
        leading = { DreamAvatarTile(text = option.name, size = 30.dp, color = DreamColors.BluePrimary) },
        onClick = remember(onSendToChatTarget, pendingSendRecord, option) {
            SendTargetClick(onSendToChatTarget, pendingSendRecord, option, sendTargetRecord)
        }
    )
    DreamInsetDivider(start = 50.dp)
}
