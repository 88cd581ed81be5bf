/*
 * Compose screen that lets the user pick a target (the shared inbox or one client) and a local
 * source, then shows how the import is going. LocalImportScreen reads LocalImportUiState from the
 * view model and owns three system pickers: a folder tree, an image-only media picker and an
 * any-type document picker. Every picker result and user action goes back to the view model
 * through callbacks, while LocalImportContent only renders the state it is given. That keeps the
 * content stateless, so the previews at the end can drive it with a fixed sample state and no view
 * model.
 */
package com.quatadex.agent.ui.inbox

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatadex.agent.R
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.inbox.saf.ImportProgressState
import com.quatadex.agent.inbox.saf.RejectedImportItem
import com.quatadex.agent.ui.components.kit.DreamInsetDivider
import com.quatadex.agent.ui.components.kit.DreamListGroup
import com.quatadex.agent.ui.components.kit.DreamListRow
import com.quatadex.agent.ui.components.kit.DreamSectionLabel
import com.quatadex.agent.ui.theme.QuataDexTheme
import com.quatadex.agent.ui.theme.LocalDreamColors
import org.koin.androidx.compose.koinViewModel

/**
 * UI tests locate nodes by these tag strings, so renaming a value breaks any lookup that uses the
 * old string.
 */
const val TEST_TAG_LOCAL_IMPORT_SCREEN = "local_import_screen"
const val TEST_TAG_LOCAL_IMPORT_PICK_FOLDER = "local_import_pick_folder_btn"
const val TEST_TAG_LOCAL_IMPORT_PICK_PHOTOS = "local_import_pick_photos_btn"
const val TEST_TAG_LOCAL_IMPORT_PICK_DOCS = "local_import_pick_docs_btn"
const val TEST_TAG_LOCAL_IMPORT_CONFIRM_BATCH = "local_import_confirm_batch_btn"
const val TEST_TAG_LOCAL_IMPORT_CANCEL_BATCH = "local_import_cancel_batch_btn"
const val TEST_TAG_LOCAL_IMPORT_CLIENT_INBOX = "local_import_client_inbox"
const val TEST_TAG_LOCAL_IMPORT_PROGRESS = "local_import_progress_card"
const val TEST_TAG_LOCAL_IMPORT_REJECTED = "local_import_rejected_card"
const val TEST_TAG_LOCAL_IMPORT_LARGE_DIALOG = "local_import_large_batch_dialog"

/**
 * Builds one tag per client row from its id, so client 7 gets "local_import_client_7" and rows
 * with distinct ids get distinct tags.
 */
fun clientSelectionTestTag(clientId: Long): String = "local_import_client_$clientId"

/**
 * Stateful entry point. It gets the view model from Koin by default, and a caller or test can pass
 * its own. When onBack is null, the back button is left out of the top bar.
 */
@Composable
fun LocalImportScreen(
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    viewModel: LocalImportViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // emitted in the background shows up on return.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // OpenDocumentTree gives back a nullable Uri, which is null if the user cancels. It is handed
    // to onFolderSelected unchanged, so that method must accept null.
    val folderLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            viewModel.onFolderSelected(uri)
        }
    // PickMultipleVisualMedia gives back a list that is empty on cancel. It shares onUrisSelected
    // with the document picker, so both sources go through the same import path.
    val photoPickerLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
            viewModel.onUrisSelected(uris)
        }
    // OpenMultipleDocuments also gives back a possibly empty list of Uris, which goes to the same
    // handler as the photo picker.
    val docsPickerLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            viewModel.onUrisSelected(uris)
        }
    LocalImportContent(
        modifier = modifier,
        uiState = uiState,
        onSelectClient = viewModel::selectClient,
        onPickFolderClick = { folderLauncher.launch(null) },
        onPickPhotosClick = {
            photoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        onPickDocumentsClick = { docsPickerLauncher.launch(arrayOf("*/*")) },
        onConfirmLargeBatch = viewModel::confirmLargeBatch,
        onDismissLargeBatch = viewModel::dismissLargeBatch,
        onNavigateBack = onBack,
    )
}

/**
 * 本地导入界面。
 *
 * 内容整页纵向滚动；滚动后顶栏下方显示分隔线。
 */
@Composable
fun LocalImportContent(
    uiState: LocalImportUiState,
    onSelectClient: (Long?) -> Unit,
    onPickFolderClick: () -> Unit,
    onPickPhotosClick: () -> Unit,
    onPickDocumentsClick: () -> Unit,
    onConfirmLargeBatch: () -> Unit,
    onDismissLargeBatch: () -> Unit,
    onNavigateBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Hoisted here because both the top bar divider and the scrolling column read it. Moving it
    // into the column would cut the divider off from the scroll position.
    val scrollState = rememberScrollState()
    // Theme extras such as hairline and success come from this composition local, not from
    // MaterialTheme.
    val colors = LocalDreamColors.current

    Scaffold(
        modifier = modifier.fillMaxSize().testTag(TEST_TAG_LOCAL_IMPORT_SCREEN),
        topBar = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The bar container uses the background color, so when the page is at rest the bar
                // merges with the content and no edge shows.
                TopAppBar(
                    title = { Text(stringResource(R.string.local_import_title)) },
                    navigationIcon = {
                        if (onNavigateBack != null) {
                            // Rendered only when a back callback exists. The tag is a literal
                            // string, not one of the constants above.
                            IconButton(
                                onClick = onNavigateBack,
                                modifier = Modifier.testTag("local_import_back_btn")
                            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.background,
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                        navigationIconContentColor = MaterialTheme.colorScheme.onSurface
                    )
                )
                // Reading scrollState.value here recomposes the top bar on every scroll change.
                // The hairline shows as soon as content has moved even one pixel and hides again
                // at the top.
                if (scrollState.value > 0) {
                    HorizontalDivider(thickness = 0.5.dp, color = colors.hairline)
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(scrollState)
                    .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Step one: choose where imported files go. The inbox row always comes first, and one
            // row follows for each client in uiState.clients.
            Column(verticalArrangement = Arrangement.Top) {
                DreamSectionLabel(text = stringResource(R.string.local_import_step_client_title))
                DreamListGroup {
                    // The inbox is stored as a null client id. This row shows as selected exactly
                    // when selectedClientId is null, and tapping it sends null back.
                    ClientSelectRow(
                        title = stringResource(R.string.local_import_inbox_option),
                        subtitle = stringResource(R.string.local_import_inbox_option_desc),
                        selected = uiState.selectedClientId == null,
                        onClick = { onSelectClient(null) },
                        modifier = Modifier.testTag(TEST_TAG_LOCAL_IMPORT_CLIENT_INBOX),
                    )
                    // A divider goes before every client row, so the first client is set apart
                    // from the inbox row and each later client from the one above it.
                    uiState.clients.forEach { client ->
                        DreamInsetDivider()
                        // 副标题：小区与电话用 " · " 连接，均为空时用默认说明
                        val subtitle =
                            buildString {
                                // community and phone are checked with isNotBlank, so a
                                // whitespace-only value is skipped, not appended.
                                if (client.community.isNotBlank()) {
                                    append(client.community)
                                }
                                if (client.phone.isNotBlank()) {
                                    // isNotEmpty checks the builder, not the field. The separator
                                    // is added only if community was appended first, so a blank
                                    // community with phone "13800138000" gives just the number and
                                    // no leading dot.
                                    if (isNotEmpty()) {
                                        append(" \u00b7 ")
                                    }
                                    append(client.phone)
                                }
                            }.ifBlank { stringResource(R.string.local_import_client_default_desc) }
                        // Selection compares selectedClientId with this client's id, and tapping
                        // passes the id to onSelectClient.
                        ClientSelectRow(
                            title = client.name,
                            subtitle = subtitle,
                            selected = uiState.selectedClientId == client.id,
                            onClick = { onSelectClient(client.id) },
                            modifier = Modifier.testTag(clientSelectionTestTag(client.id)),
                        )
                    }
                }
            }

            // Step two: choose the import source.
            Column(verticalArrangement = Arrangement.Top) {
                DreamSectionLabel(text = stringResource(R.string.local_import_step_source_title))
                // The three tiles share the row through equal weight(1f), so each gets a third of
                // the width left after the two 10dp gaps. Top alignment keeps icons level when one
                // label wraps to two lines.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // All three tiles are disabled while progress.isImporting is true, so no
                    // picker can be launched until the current import ends.
                    ImportSourceTile(
                        icon = Icons.Default.FolderOpen,
                        label = stringResource(R.string.local_import_pick_folder),
                        contentDescription = stringResource(R.string.local_import_pick_folder_desc),
                        enabled = !uiState.progress.isImporting,
                        onClick = onPickFolderClick,
                        modifier = Modifier
                            .weight(1f)
                            .testTag(TEST_TAG_LOCAL_IMPORT_PICK_FOLDER),
                    )
                    ImportSourceTile(
                        icon = Icons.Default.PhotoLibrary,
                        label = stringResource(R.string.local_import_pick_photos),
                        contentDescription = stringResource(R.string.local_import_pick_photos_desc),
                        enabled = !uiState.progress.isImporting,
                        onClick = onPickPhotosClick,
                        modifier = Modifier
                            .weight(1f)
                            .testTag(TEST_TAG_LOCAL_IMPORT_PICK_PHOTOS),
                    )
                    ImportSourceTile(
                        icon = Icons.Default.Description,
                        label = stringResource(R.string.local_import_pick_docs),
                        contentDescription = stringResource(R.string.local_import_pick_docs_desc),
                        enabled = !uiState.progress.isImporting,
                        onClick = onPickDocumentsClick,
                        modifier = Modifier
                            .weight(1f)
                            .testTag(TEST_TAG_LOCAL_IMPORT_PICK_DOCS),
                    )
                }
            }

            // Shown only when scanError is non-null. The text is displayed as given, with no
            // formatting.
            uiState.scanError?.let { error ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    Text(
                        text = error,
                        modifier = Modifier.padding(14.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // Either condition is enough. While an import is starting, isImporting is true and
            // totalCount may still be 0. The card then shows a "0 of 0" style header and no bar,
            // because the bar needs totalCount > 0.
            if (uiState.progress.totalCount > 0 || uiState.progress.isImporting) {
                ImportProgressCard(progress = uiState.progress)
            }

            // This check is separate from the progress card, so rejected files still appear if the
            // progress condition is false.
            if (uiState.progress.rejectedItems.isNotEmpty()) {
                RejectedFilesCard(
                    rejectedItems = uiState.progress.rejectedItems,
                )
            }

            // Adds room at the bottom beyond the 18dp spacing, so the last card does not sit flush
            // against the end of the scroll.
            Spacer(Modifier.height(12.dp))
        }
    }

    // The dialog sits outside the Scaffold and depends only on pendingConfirmation. It stays open
    // until the view model clears that field. A tap outside and the cancel button both call
    // onDismissLargeBatch.
    uiState.pendingConfirmation?.let { pending ->
        AlertDialog(
            modifier = Modifier.testTag(TEST_TAG_LOCAL_IMPORT_LARGE_DIALOG),
            onDismissRequest = onDismissLargeBatch,
            title = { Text(stringResource(R.string.local_import_large_batch_title)) },
            text = {
                Text(
                    text = stringResource(R.string.local_import_large_batch_message, pending.totalCount),
                )
            },
            confirmButton = {
                Button(
                    onClick = onConfirmLargeBatch,
                    modifier = Modifier.testTag(TEST_TAG_LOCAL_IMPORT_CONFIRM_BATCH),
                ) { Text(stringResource(R.string.action_confirm)) }
            },
            dismissButton = {
                TextButton(
                    onClick = onDismissLargeBatch,
                    modifier = Modifier.testTag(TEST_TAG_LOCAL_IMPORT_CANCEL_BATCH),
                ) { Text(stringResource(R.string.local_import_cancel_large_batch)) }
            },
        )
    }
}

/**
 * A list row with a check mark at the end, shown only when the row is selected. An unselected row
 * has an empty trailing slot.
 */
@Composable
private fun ClientSelectRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Title, subtitle and click handling are left to DreamListRow. This wrapper only adds the
    // selection mark.
    DreamListRow(
        modifier = modifier,
        title = title,
        subtitle = subtitle,
        onClick = onClick,
        trailing = {
            if (selected) {
                // The description here is a literal string, not a string resource.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "已选中",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        },
    )
}

/**
 * Square-ish source button that still shows when disabled but ignores taps. Disabled means half
 * opacity, and clickable with enabled = false does not react.
 */
@Composable
private fun ImportSourceTile(
    icon: ImageVector,
    label: String,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outline is drawn at 35% alpha, so the border stays faint against surfaceContainer.
    val border =
        BorderStroke(
            width = 1.dp,
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
        )
    // clip comes before clickable, so the ripple is cut to the medium shape and does not spill
    // past the rounded corners. alpha comes last and fades the whole tile, including its border
    // and icon.
    Surface(
        modifier =
            modifier
                .clip(MaterialTheme.shapes.medium)
                .clickable(enabled = enabled, onClick = onClick)
                .alpha(if (enabled) 1f else 0.5f),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
        border = border,
    ) {
        // fillMaxWidth with center alignment keeps the icon and label centered within the tile's
        // weighted width.
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The icon has its own content description, which differs from the visible label, so
            // screen readers hear the longer text.
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurface,
            )
            // At most two lines, then an ellipsis. This keeps the tile height bounded under large
            // font scales, which one of the previews below checks.
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Card with a "processed of total" header, a bar, and a summary of what happened to the files.
 */
@Composable
private fun ImportProgressCard(progress: ImportProgressState) {
    // The tag lets tests assert whether the card is shown, which depends on the condition in
    // LocalImportContent.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag(TEST_TAG_LOCAL_IMPORT_PROGRESS),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The success tint comes from the Dream color local, not from the Material color
                // scheme.
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription =
                        stringResource(R.string.local_import_progress_icon_desc),
                    modifier = Modifier.size(20.dp),
                    tint = LocalDreamColors.current.success,
                )
                // Header arguments go in the order processedCount, totalCount. The string resource
                // must use its placeholders in that order.
                Text(
                    text =
                        stringResource(
                            R.string.local_import_progress_header,
                            progress.processedCount,
                            progress.totalCount,
                        ),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // This guard prevents dividing by zero. With totalCount 0 the bar is left out
            // entirely.
            if (progress.totalCount > 0) {
                // Worked example: 3 processed of 6 gives 0.5. coerceIn clamps the result to 0..1,
                // so a processed count above the total still gives a full bar and never overflows
                // it.
                val progressFraction =
                    (progress.processedCount.toFloat() / progress.totalCount.toFloat())
                        .coerceIn(0f, 1f)
                // The lambda form of progress reads the value when the bar draws, as the Material3
                // API requires.
                LinearProgressIndicator(
                    progress = { progressFraction },
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(999.dp)),
                )
            }
            // Summary arguments go in the order enqueued, duplicates skipped, rejected. The
            // rejected count is taken from the list size, not from a separate counter.
            Text(
                text =
                    stringResource(
                        R.string.local_import_progress_summary,
                        progress.enqueuedCount,
                        progress.duplicateSkippedCount,
                        progress.rejectedItems.size,
                    ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Lists every rejected file with its name and reason. The list is not capped, so a long list makes
 * the scrolling page longer.
 */
@Composable
private fun RejectedFilesCard(rejectedItems: List<RejectedImportItem>) {
    // The tertiary container marks this as a warning, distinct from the error container used for
    // scanError.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag(TEST_TAG_LOCAL_IMPORT_REJECTED),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.tertiaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The icon is 18dp, a little smaller than the 20dp progress icon, and is tinted to
                // match the container's text.
                Icon(
                    imageVector = Icons.Default.WarningAmber,
                    contentDescription =
                        stringResource(R.string.local_import_warning_icon_desc),
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onTertiaryContainer,
                )
                // The title count is the list size, so it matches the number of entries drawn
                // below it.
                Text(
                    text = stringResource(R.string.local_import_rejected_title, rejectedItems.size),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                )
            }
            // Each item is its own small column with 2dp spacing, so a file's name and reason stay
            // grouped.
            rejectedItems.forEach { item ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = item.fileName,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                    )
                    // The reason text is shown exactly as stored, at 85% alpha so it reads below
                    // the file name.
                    Text(
                        text = item.reason,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.85f),
                    )
                }
            }
        }
    }
}

/**
 * 本地导入视觉验收用 fixture，含一条被拒绝文件的样例。
 */
fun sampleLocalImportUiState(): LocalImportUiState =
    LocalImportUiState(
        clients =
            listOf(
                ClientEntity(
                    id = 1L,
                    name = "张总",
                    community = "万科城 3 期",
                    phone = "13800138000",
                    status = "in_progress",
                    createdAt = 1L,
                    updatedAt = 2L,
                ),
                ClientEntity(
                    id = 2L,
                    name = "李姐",
                    community = "碧桂园水岸",
                    phone = "13900139000",
                    status = "following",
                    createdAt = 1L,
                    updatedAt = 1L,
                ),
            ),
        selectedClientId = 1L,
        progress =
            ImportProgressState(
                isImporting = false,
                totalCount = 6,
                processedCount = 6,
                enqueuedCount = 4,
                duplicateSkippedCount = 1,
                rejectedItems =
                    listOf(
                        RejectedImportItem(
                            fileName = "老版主材报价.xls",
                            reason = "暂不支持 .xls / WPS .et 表格，请截图发来，或用 WPS 另存为 .xlsx",
                        ),
                    ),
            ),
    )

/**
 * Light preview using the shared sample: a finished import with one client selected and one
 * rejected file.
 */
@Preview(name = "本地导入 - 标准", showBackground = true)
@Composable
fun LocalImportStandardPreview() {
    // The theme wrapper provides LocalDreamColors. Without it, the colors read in the content
    // would not resolve to the app's palette.
    QuataDexTheme {
        // Empty callbacks are passed, and onNavigateBack keeps its null default, so this preview
        // has no back button.
        LocalImportContent(
            uiState = sampleLocalImportUiState(),
            onSelectClient = {},
            onPickFolderClick = {},
            onPickPhotosClick = {},
            onPickDocumentsClick = {},
            onConfirmLargeBatch = {},
            onDismissLargeBatch = {},
        )
    }
}

/**
 * Same sample in the dark theme, to check that container and tint colors stay readable.
 */
@Preview(name = "本地导入 - 深色", showBackground = true)
@Composable
fun LocalImportDarkPreview() {
    // darkTheme = true switches both the Material scheme and the Dream colors supplied by the
    // theme.
    QuataDexTheme(darkTheme = true) {
        LocalImportContent(
            uiState = sampleLocalImportUiState(),
            onSelectClient = {},
            onPickFolderClick = {},
            onPickPhotosClick = {},
            onPickDocumentsClick = {},
            onConfirmLargeBatch = {},
            onDismissLargeBatch = {},
        )
    }
}

/**
 * Same sample at 1.5× font scale. It shows tile labels wrapping or being cut to two lines, and the
 * rows and cards growing taller.
 */
@Preview(name = "本地导入 - 大字号", showBackground = true, fontScale = 1.5f)
@Composable
fun LocalImportLargeFontPreview() {
    // Default theme, so the only change from the standard preview is the font scale.
    QuataDexTheme {
        // Same arguments as the other previews, so any difference in output comes only from the
        // theme or font scale.
        LocalImportContent(
            uiState = sampleLocalImportUiState(),
            onSelectClient = {},
            onPickFolderClick = {},
            onPickPhotosClick = {},
            onPickDocumentsClick = {},
            onConfirmLargeBatch = {},
            onDismissLargeBatch = {},
        )
    }
}
