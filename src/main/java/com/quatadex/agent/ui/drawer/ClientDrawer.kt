/*
 * Renders a client-management navigation drawer, a dialog for creating a client, and three design
 * previews. ClientDrawerContent takes the search query, the three client groups and every action
 * from its caller, so the client data is stateless. Only the inbox status bar may fetch its own
 * data, from Koin-registered sources, when the caller's status text is the placeholder or blank.
 * Navigation callbacks from CompositionLocals take priority over the matching parameters where
 * both exist. DrawerClientRow keeps its own long-press menu state, and CreateClientDialogContent
 * keeps its field text locally and passes the raw values out on confirm.
 */
package com.quatadex.agent.ui.drawer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.quatadex.agent.R
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.inbox.ilink.ILinkServiceController
import com.quatadex.agent.inbox.ilink.ILinkStateRepository
import com.quatadex.agent.inbox.ilink.ILinkStateSnapshot
import com.quatadex.agent.ui.chat.DrawerClientItem
import com.quatadex.agent.ui.components.kit.StatusDot
import com.quatadex.agent.ui.navigation.LocalNavigateToInbox
import com.quatadex.agent.ui.navigation.LocalNavigateToLocalImport
import com.quatadex.agent.ui.navigation.LocalNavigateToSketchStudio
import com.quatadex.agent.ui.navigation.LocalNavigateToWeChatBind
import com.quatadex.agent.ui.theme.QuataDexTheme
import com.quatadex.agent.ui.theme.LocalDreamColors

import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

import org.koin.core.context.GlobalContext

/**
 * Each node in this file gets its tag through Modifier.testTag, so any lookup by tag must use
 * exactly these strings. Client rows and their menu items build their tags from the client id
 * instead of using a constant here.
 */
const val TEST_TAG_CLIENT_DRAWER = "client_drawer"
const val TEST_TAG_DRAWER_GLOBAL = "drawer_item_global"
const val TEST_TAG_DRAWER_SEARCH = "drawer_search_input"
const val TEST_TAG_DRAWER_CREATE_CLIENT = "drawer_btn_create_client"
const val TEST_TAG_DRAWER_INBOX_BAR = "drawer_inbox_status"
const val TEST_TAG_DRAWER_BATCH_IMPORT = "drawer_btn_batch_import"
const val TEST_TAG_DRAWER_SETTINGS = "drawer_btn_settings"
const val TEST_TAG_DRAWER_SKETCH_STUDIO = "drawer_btn_sketch_studio"
const val TEST_TAG_DIALOG_CREATE_CLIENT = "dialog_create_client"
const val TEST_TAG_INPUT_CLIENT_NAME = "input_client_name"
const val TEST_TAG_INPUT_CLIENT_COMMUNITY = "input_client_community"
const val TEST_TAG_INPUT_CLIENT_PHONE = "input_client_phone"
const val TEST_TAG_BTN_CONFIRM_CREATE_CLIENT = "btn_confirm_create_client"

/**
 * Draws the drawer from caller state: a search pill with a create button, the global entry, the
 * inbox status bar, the client list split into following, in-progress and closed groups, and
 * bottom entries for sketching, batch import and settings. Selection is shown by comparing
 * selectedClientId with each item id, and every interaction goes to a callback.
 * onChangeClientStatus defaults to a no-op, so long-press status changes do nothing unless the
 * caller supplies it.
 */
@Composable
fun ClientDrawerContent(
    isGlobalSelected: Boolean,
    selectedClientId: Long?,
    searchQuery: String,
    followingClients: List<DrawerClientItem>,
    inProgressClients: List<DrawerClientItem>,
    closedClients: List<DrawerClientItem>,
    inboxStatusText: String,
    onSearchQueryChange: (String) -> Unit,
    onSelectGlobal: () -> Unit,
    onSelectClient: (Long) -> Unit,
    onClickCreateClient: () -> Unit,
    onClickInboxStatus: () -> Unit,
    onClickBatchImport: () -> Unit,
    onClickSettings: () -> Unit,
    modifier: Modifier = Modifier,
    onChangeClientStatus: (Long, String) -> Unit = { _, _ -> },
) {
    val dreamColors = LocalDreamColors.current
    // Inbox 入口状态点与徽标文本：仅在非 Inspection 环境且 inboxStatusText 为默认占位或空白时，
    // 实时从 ILinkStateRepository/ILinkServiceController/InboxDao/SettingsRepository 取数；
    // 否则依据 inboxStatusText 文本推断状态。
    val isPreview = LocalInspectionMode.current
    // The placeholder is resolved from resources, so the comparison matches whatever localized
    // text the caller got from the same resource.
    val placeholderInboxText = stringResource(R.string.drawer_inbox_placeholder)
    val shouldUseLiveInboxStatus = !isPreview &&
        (inboxStatusText == placeholderInboxText || inboxStatusText.isBlank())
    // Each lookup is keyed on shouldUseLiveInboxStatus, so it runs again only when the mode flips,
    // not on every recomposition. getOrNull on both the context and the definition turns a missing
    // Koin start or a missing binding into null, and that null selects the flowOf fallbacks below.
    val repo = remember(shouldUseLiveInboxStatus) {
        if (shouldUseLiveInboxStatus) GlobalContext.getOrNull()?.getOrNull<ILinkStateRepository>() else null
    }
    val controller = remember(shouldUseLiveInboxStatus) {
        if (shouldUseLiveInboxStatus) GlobalContext.getOrNull()?.getOrNull<ILinkServiceController>() else null
    }
    val inboxDaoForBadge = remember(shouldUseLiveInboxStatus) {
        if (shouldUseLiveInboxStatus) GlobalContext.getOrNull()?.getOrNull<InboxDao>() else null
    }
    val settingsRepoForBadge = remember(shouldUseLiveInboxStatus) {
        if (shouldUseLiveInboxStatus) GlobalContext.getOrNull()?.getOrNull<SettingsRepository>() else null
    }
    val navigateToWeChatBind = LocalNavigateToWeChatBind.current
    val navigateToInbox = LocalNavigateToInbox.current
    // The flows are remembered per source because a new flowOf instance on each recomposition
    // would make collectAsStateWithLifecycle restart its collection. Each fallback emits once,
    // with the same value as the initial value below.
    val stateFlow = remember(repo) { repo?.observeState() ?: flowOf(ILinkStateSnapshot(false, "", "unbound", null, "")) }
    val serviceFlow = remember(controller) { controller?.isServiceRunning ?: flowOf(false) }
    // The count of inbox entries in the "needs_client" stage drives the numeric badge.
    val pendingFlow = remember(inboxDaoForBadge) { inboxDaoForBadge?.countByStage("needs_client") ?: flowOf(0) }
    val disabledFlow = remember(settingsRepoForBadge) {
        settingsRepoForBadge?.settings?.map { it.inboxProcessingPaused } ?: flowOf(false)
    }
    // Until the first emission, the state is an unbound snapshot, not running, zero pending and
    // not paused, so the first frame shows the not-connected badge in live mode.
    val state by stateFlow.collectAsStateWithLifecycle(initialValue = ILinkStateSnapshot(false, "", "unbound", null, ""))
    val running by serviceFlow.collectAsStateWithLifecycle(initialValue = false)
    val count by pendingFlow.collectAsStateWithLifecycle(initialValue = 0)
    val disabled by disabledFlow.collectAsStateWithLifecycle(initialValue = false)
    // Only the repo or the DAO counts as a data source; the controller or settings alone do not.
    // If only the DAO resolves, state stays the default unbound snapshot while count is live.
    val hasDataSource = repo != null || inboxDaoForBadge != null
    // In live mode with a repo, expiry comes from the snapshot. Otherwise it is a substring match
    // on the caller's text. For example, the large-font preview passes "已断开", runs in inspection
    // mode so repo is null, and so the entry shows as expired.
    val isExpiredDs = if (repo != null) state.isExpired else (inboxStatusText.contains("已过期") || inboxStatusText.contains("已断开"))
    // The first matching rule wins. Expiry gives the error color. A live source with a bot token
    // and session "ok" gives success only when the service runs and processing is not paused, so
    // token ok with running true but inboxProcessingPaused true gives warning. Text mode turns
    // green on "在线" or "已连接". Everything else is outline.
    val dotColor = when {
        isExpiredDs -> MaterialTheme.colorScheme.error
        hasDataSource && state.hasBotToken && state.sessionState == "ok" ->
            if (running && !disabled) dreamColors.success else dreamColors.warning
        !hasDataSource && inboxStatusText.let { it.contains("在线") || it.contains("已连接") } -> dreamColors.success
        else -> MaterialTheme.colorScheme.outline
    }
    // The badge also uses first-match order. Expired gives "已断开", and a pending count of 3 shows
    // "3" even when unbound or paused. Otherwise a missing token or "unbound" gives "未连接", a
    // stopped or paused service gives "已暂停", and a healthy source gives "", which hides the badge.
    // In text mode, "离线 · 有新消息" yields "有新消息", cut to 10 chars; text without "·" yields "".
    val statusBadge = when {
        isExpiredDs -> "已断开"
        hasDataSource && count > 0 -> count.toString()
        hasDataSource && (!state.hasBotToken || state.sessionState == "unbound") -> "未连接"
        hasDataSource && (!running || disabled) -> "已暂停"
        hasDataSource -> ""
        else -> inboxStatusText.substringAfter("·", "").trim().take(10)
    }
    // 点击：实时模式下已断开时优先跳转绑定页，否则优先收件箱；非实时模式直接透传 onClickInboxStatus。
    val inboxStatusClick = when {
        !shouldUseLiveInboxStatus -> onClickInboxStatus
        isExpiredDs && navigateToWeChatBind != null -> navigateToWeChatBind
        navigateToInbox != null -> navigateToInbox
        // Both navigation locals may be null. When neither is provided, live mode still falls back
        // to the caller's onClickInboxStatus.
        navigateToWeChatBind != null -> navigateToWeChatBind
        else -> onClickInboxStatus
    }
    // The test tag is chained onto the caller's modifier, so any modifiers the caller passes are
    // kept.
    ModalDrawerSheet(
        modifier = modifier.testTag(TEST_TAG_CLIENT_DRAWER),
        drawerContainerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .padding(14.dp),
        ) {
            Text(
                text = stringResource(R.string.app_name),
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // weight(1f) lets the search pill take all width left beside the fixed 44dp create
                // button and the 8dp gap.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp),
                    shape = RoundedCornerShape(22.dp),
                    color = MaterialTheme.colorScheme.surfaceContainer,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = "搜索客户",
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // BasicTextField has no placeholder of its own, so the hint Text sits
                        // under it in the same Box. The hint appears only for an empty query; a
                        // query of just a space hides it.
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                            if (searchQuery.isEmpty()) {
                                Text(
                                    text = stringResource(R.string.drawer_search_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                            }
                            BasicTextField(
                                value = searchQuery,
                                onValueChange = onSearchQueryChange,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag(TEST_TAG_DRAWER_SEARCH),
                                singleLine = true,
                                textStyle = MaterialTheme.typography.bodyMedium.copy(
                                    color = MaterialTheme.colorScheme.onSurface,
                                ),
                                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                            )
                        }
                    }
                }
                // clip comes before clickable so the press ripple stays inside the circle, and
                // testTag comes last, on the clickable node.
                Surface(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onClickCreateClient)
                        .testTag(TEST_TAG_DRAWER_CREATE_CLIENT),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surfaceContainer,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = stringResource(R.string.drawer_create_client_cd),
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // The global entry uses the accent tint only while selected, along with the background
            // and weight change DrawerNavRow applies.
            DrawerNavRow(
                label = stringResource(R.string.chat_global_title),
                icon = Icons.Default.AutoAwesome,
                selected = isGlobalSelected,
                onClick = onSelectGlobal,
                iconTint = if (isGlobalSelected) dreamColors.accent else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag(TEST_TAG_DRAWER_GLOBAL),
            )
            Spacer(modifier = Modifier.height(2.dp))
            // This copies DrawerNavRow's shape, padding and minimum height, but it never shows a
            // selected background, and it adds a status dot and badge on the right. Its click
            // target is inboxStatusClick, chosen above.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = inboxStatusClick)
                    .testTag(TEST_TAG_DRAWER_INBOX_BAR),
                shape = RoundedCornerShape(12.dp),
                color = Color.Transparent,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The icon turns to the error color under the same expiry test that drives the
                    // dot and badge, so all three change together.
                    Icon(
                        imageVector = Icons.Default.Inbox,
                        contentDescription = "微信收件 Bot",
                        modifier = Modifier.size(20.dp),
                        tint = if (isExpiredDs) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                    Text(
                        text = "微信收件 Bot",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The dot is always drawn. The badge text appears only when statusBadge is
                        // non-empty and uses the error color when expired.
                        StatusDot(color = dotColor)
                        if (statusBadge.isNotEmpty()) {
                            Text(
                                text = statusBadge,
                                color = if (isExpiredDs) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // weight(1f) makes the list fill the height between the inbox bar and the divider,
            // which keeps the bottom entries pinned at the bottom however many clients there are.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // A group's header and rows are emitted only when that group is non-empty. The
                // f_/p_/c_ key prefixes keep keys distinct across groups, but LazyColumn rejects
                // duplicate keys, so ids must be unique within each list.
                if (followingClients.isNotEmpty()) {
                    item(key = "header_following") {
                        DrawerGroupHeader(stringResource(R.string.drawer_group_following))
                    }
                    // Rows read the item by index from the list captured in this composition, and
                    // the status callback pairs that item's id with the chosen status key.
                    items(count = followingClients.size, key = { index -> "f_${followingClients[index].id}" }) { index ->
                        DrawerClientRow(
                            item = followingClients[index],
                            selected = selectedClientId == followingClients[index].id,
                            onClick = { onSelectClient(followingClients[index].id) },
                            onChangeStatus = { status -> onChangeClientStatus(followingClients[index].id, status) },
                        )
                    }
                }
                if (inProgressClients.isNotEmpty()) {
                    item(key = "header_in_progress") {
                        DrawerGroupHeader(stringResource(R.string.drawer_group_in_progress))
                    }
                    // Same pattern as the following group, with the "p_" key prefix.
                    items(count = inProgressClients.size, key = { index -> "p_${inProgressClients[index].id}" }) { index ->
                        DrawerClientRow(
                            item = inProgressClients[index],
                            selected = selectedClientId == inProgressClients[index].id,
                            onClick = { onSelectClient(inProgressClients[index].id) },
                            onChangeStatus = { status -> onChangeClientStatus(inProgressClients[index].id, status) },
                        )
                    }
                }
                if (closedClients.isNotEmpty()) {
                    item(key = "header_closed") {
                        DrawerGroupHeader(stringResource(R.string.drawer_group_completed))
                    }
                    // Same pattern again, with the "c_" key prefix. This group is headed by the
                    // completed-group string resource.
                    items(count = closedClients.size, key = { index -> "c_${closedClients[index].id}" }) { index ->
                        DrawerClientRow(
                            item = closedClients[index],
                            selected = selectedClientId == closedClients[index].id,
                            onClick = { onSelectClient(closedClients[index].id) },
                            onChangeStatus = { status -> onChangeClientStatus(closedClients[index].id, status) },
                        )
                    }
                }
                // The empty message is shown only when all three groups are empty. A blank query
                // means there are no clients at all; any other query means the filter matched
                // nothing.
                if (followingClients.isEmpty() && inProgressClients.isEmpty() && closedClients.isEmpty()) {
                    item(key = "empty_clients") {
                        Text(
                            text = if (searchQuery.isBlank()) "还没有客户" else "没有找到匹配的客户",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 18.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // 底部低频入口，与上方客户列表用细分隔线隔开；颜色取自 token。
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
                thickness = 0.5.dp,
                color = dreamColors.hairline,
            )
            // 跨域导航入口（由 CompositionLocal 注入）
            val navigateToLocalImport = LocalNavigateToLocalImport.current
            // Both locals may be null. The sketch entry then does nothing on click, while batch
            // import falls back to onClickBatchImport. The sketch call passes the current
            // selectedClientId, which may be null, plus null as the second argument.
            val navigateToSketchStudio = LocalNavigateToSketchStudio.current
            // 画意向图，携带当前选中的客户
            DrawerNavRow(
                label = "画意向图",
                icon = Icons.Default.Brush,
                selected = false,
                onClick = { navigateToSketchStudio?.invoke(selectedClientId, null) },
                iconTint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag(TEST_TAG_DRAWER_SKETCH_STUDIO),
            )
            // 批量导入
            DrawerNavRow(
                label = stringResource(R.string.drawer_batch_import),
                icon = Icons.Default.FolderOpen,
                selected = false,
                onClick = navigateToLocalImport ?: onClickBatchImport,
                iconTint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag(TEST_TAG_DRAWER_BATCH_IMPORT),
            )
            // Settings has no local override and always calls the caller's onClickSettings.
            DrawerNavRow(
                label = stringResource(R.string.drawer_settings),
                icon = Icons.Default.Settings,
                selected = false,
                onClick = onClickSettings,
                iconTint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag(TEST_TAG_DRAWER_SETTINGS),
            )
        }
    }
}

/**
 * Shared drawer entry. Selection adds a surfaceContainer background and medium font weight, while
 * the icon tint is left to the caller. The label doubles as the icon's content description, and
 * the 48dp minimum height keeps the touch target tall at any font scale.
 */
@Composable
private fun DrawerNavRow(
    label: String,
    icon: ImageVector,
    iconTint: Color,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) MaterialTheme.colorScheme.surfaceContainer else Color.Transparent,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(20.dp),
                tint = iconTint,
            )
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            )
        }
    }
}

/**
 * Section title above each client group. The 12dp top padding separates it from the rows of the
 * previous group.
 */
@Composable
internal fun DrawerGroupHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * One client entry: a tap calls onClick, and a long press opens a menu of status options anchored
 * to the row. The menu flag is per-row composition state, and because the list items are keyed, it
 * follows the client rather than the position.
 */
@Composable
internal fun DrawerClientRow(
    item: DrawerClientItem,
    selected: Boolean,
    onClick: () -> Unit,
    onChangeStatus: (String) -> Unit = {},
) {
    var showStatusMenu by remember { mutableStateOf(false) }
    // Wrapping the row and menu in one Box anchors the DropdownMenu to this row's bounds.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = { showStatusMenu = true },
                )
                .testTag("drawer_client_${item.id}"),
            shape = RoundedCornerShape(12.dp),
            color = if (selected) MaterialTheme.colorScheme.surfaceContainer else Color.Transparent,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The name has no weight, so it is measured first. A long name can take the whole
                // width and push the community out, and both texts ellipsize on one line.
                Text(
                    text = item.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                )
                // A blank community is left out entirely. When present, weight(1f, fill = false)
                // lets it shrink into the remaining space without stretching to fill it.
                if (item.community.isNotBlank()) {
                    Text(
                        text = item.community,
                        modifier = Modifier.weight(1f, fill = false),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // 长按展开的状态切换菜单
        DropdownMenu(
            expanded = showStatusMenu,
            onDismissRequest = { showStatusMenu = false },
        ) {
            // The four status keys are fixed here. A check mark appears only where item.status
            // equals a key, so an unknown status shows no check. The menu closes before
            // onChangeStatus runs, and picking the current status still calls it.
            listOf("following" to "跟进中", "in_progress" to "施工中", "completed" to "已结案", "lost" to "已流失").forEach { (key, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        showStatusMenu = false
                        onChangeStatus(key)
                    },
                    modifier = Modifier.testTag("drawer_client_status_${item.id}_$key"),
                    trailingIcon = if (item.status == key) {
                        { Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp)) }
                    } else null,
                )
            }
        }
    }
}

/**
 * Dialog for entering a new client's name, community and phone. The text lives in remembered
 * state, so it survives recomposition and resets when the dialog leaves composition. Nothing is
 * trimmed or validated here: onConfirm gets the raw strings even when they are empty, the caller
 * reports problems through errorMessage, and the dialog closes only when the caller removes it.
 */
@Composable
fun CreateClientDialogContent(
    errorMessage: String?,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    var community by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag(TEST_TAG_DIALOG_CREATE_CLIENT),
        title = { Text(text = stringResource(R.string.drawer_create_client_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only the name field has a placeholder. All three fields are single-line and
                // write straight into their state vars.
                OutlinedTextField(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(TEST_TAG_INPUT_CLIENT_NAME),
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.drawer_create_client_name_label)) },
                    singleLine = true,
                    placeholder = { Text(stringResource(R.string.drawer_create_client_name_placeholder)) },
                )
                OutlinedTextField(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(TEST_TAG_INPUT_CLIENT_COMMUNITY),
                    value = community,
                    onValueChange = { community = it },
                    label = { Text(stringResource(R.string.drawer_create_client_community_label)) },
                    singleLine = true,
                )
                OutlinedTextField(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(TEST_TAG_INPUT_CLIENT_PHONE),
                    value = phone,
                    onValueChange = { phone = it },
                    label = { Text(stringResource(R.string.drawer_create_client_phone_label)) },
                    singleLine = true,
                )
                // The error text is shown only for a non-null, non-blank message; the
                // isNullOrBlank check lets errorMessage smart-cast to String inside.
                if (!errorMessage.isNullOrBlank()) {
                    Text(
                        text = errorMessage,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(name, community, phone) },
                modifier = Modifier.testTag(TEST_TAG_BTN_CONFIRM_CREATE_CLIENT),
            ) {
                // The confirm button is always enabled and sends all three values in name,
                // community, phone order.
                Text(stringResource(R.string.common_create))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_cancel))
            }
        },
    )
}

/**
 * Preview fixtures with one client per group status. The third has an empty phone.
 */
private val previewClients = listOf(
    DrawerClientItem(id = 1L, name = "张总", community = "万科城三期", phone = "13800138000", status = "following"),
    DrawerClientItem(id = 2L, name = "李姐", community = "碧桂园东区", phone = "13900139000", status = "in_progress"),
    DrawerClientItem(id = 3L, name = "王工", community = "保利天悦", phone = "", status = "completed"),
)

/**
 * Standard preview. Inspection mode forces text mode, so "在线" gives a success dot and, with no
 * "·", an empty badge. The query "张" hides the search hint, and client 1 shows as selected.
 */
@Preview(name = "Drawer / Standard", showBackground = true, widthDp = 320, heightDp = 560)
@Composable
fun ClientDrawerStandardPreview() {
    QuataDexTheme {
        ClientDrawerContent(
            isGlobalSelected = false,
            selectedClientId = 1L,
            searchQuery = "张",
            followingClients = previewClients.take(1),
            inProgressClients = previewClients.drop(1).take(1),
            closedClients = previewClients.drop(2),
            inboxStatusText = "在线",
            onSearchQueryChange = {},
            onSelectGlobal = {},
            onSelectClient = {},
            onClickCreateClient = {},
            onClickInboxStatus = {},
            onClickBatchImport = {},
            onClickSettings = {},
        )
    }
}

/**
 * Large-font preview at 1.5x, to check ellipsis and the 48dp minimum heights. "已断开" makes the
 * icon, dot and badge use the error color.
 */
@Preview(name = "Drawer / Large Font", showBackground = true, widthDp = 320, heightDp = 560, fontScale = 1.5f)
@Composable
fun ClientDrawerLargeFontPreview() {
    QuataDexTheme {
        ClientDrawerContent(
            isGlobalSelected = false,
            selectedClientId = null,
            searchQuery = "",
            followingClients = previewClients.take(1),
            inProgressClients = previewClients.drop(1).take(1),
            closedClients = previewClients.drop(2),
            inboxStatusText = "已断开",
            onSearchQueryChange = {},
            onSelectGlobal = {},
            onSelectClient = {},
            onClickCreateClient = {},
            onClickInboxStatus = {},
            onClickBatchImport = {},
            onClickSettings = {},
        )
    }
}

/**
 * Dark-theme preview with the global entry selected and only the following group filled. "离线"
 * matches no rule, so the dot uses outline and the badge is empty.
 */
@Preview(name = "Drawer / Dark", showBackground = true, widthDp = 320, heightDp = 560)
@Composable
fun ClientDrawerDarkPreview() {
    QuataDexTheme(darkTheme = true) {
        ClientDrawerContent(
            isGlobalSelected = true,
            selectedClientId = null,
            searchQuery = "",
            followingClients = previewClients.take(1),
            inProgressClients = emptyList(),
            closedClients = emptyList(),
            inboxStatusText = "离线",
            onSearchQueryChange = {},
            onSelectGlobal = {},
            onSelectClient = {},
            onClickCreateClient = {},
            onClickInboxStatus = {},
            onClickBatchImport = {},
            onClickSettings = {},
        )
    }
}
