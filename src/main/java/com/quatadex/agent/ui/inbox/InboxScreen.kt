package com.quatadex.agent.ui.inbox

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatadex.agent.data.db.DbConstants
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.ui.components.PdfPageBitmapLoader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.androidx.compose.koinViewModel

/**
 * The inbox: today's counts, the sessions still waiting for a client (grouped by session), and the
 * latest items. An expired WeChat session shows the banner that leads to the bind screen.
 */
@Composable
fun InboxScreen(
    onBack: () -> Unit,
    onNavigateToExpired: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: InboxViewModel = koinViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            if (event is InboxUiEvent.ShowToast) {
                android.widget.Toast.makeText(context, event.message, android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }
    val clientPickerSessionId = rememberSaveable { mutableStateOf<String?>(null) }
    val previewItem = remember { mutableStateOf<InboxItemEntity?>(null) }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            Column {
                TopAppBar(
                    title = { Text("收件箱") },
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
                    },
                )
                if (uiState.isWeChatExpired) {
                    Text(
                        "微信连接已过期，点此重新扫码",
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer)
                            .clickable(onClick = onNavigateToExpired).padding(12.dp),
                    )
                }
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    Text(
                        "待整理 ${uiState.pendingCount} · 待归属 ${uiState.needsClientCount} · " +
                            "已归档 ${uiState.archivedCount} · 失败 ${uiState.failedCount}",
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (uiState.isProcessingPaused) "后台整理已暂停" else "后台整理运行中", Modifier.weight(1f))
                        Switch(checked = !uiState.isProcessingPaused, onCheckedChange = { viewModel.toggleProcessingPaused() })
                    }
                    if (!uiState.isWeChatBound && !uiState.isWeChatExpired) Text("微信未连接")
                }
            }
            items(uiState.needsClientSessions, key = { it.sessionId }) { session ->
                NeedsClientSessionCard(
                    session,
                    uiState.clients,
                    { client -> viewModel.assignSessionToClient(session.sessionId, client) },
                    { clientPickerSessionId.value = session.sessionId },
                    { viewModel.openCreateClientForSession(session.sessionId) },
                    viewModel::keepSessionDeferred,
                    { item -> previewItem.value = item },
                )
            }
            if (uiState.recentItems.isNotEmpty()) {
                item { Text("最近收到", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleSmall) }
                items(uiState.recentItems, key = { it.id }) { item -> InboxImageThumbnailTile(item) { previewItem.value = item } }
            }
        }
    }

    previewItem.value?.let { item -> InboxItemPreviewDialog(item) { previewItem.value = null } }

    clientPickerSessionId.value?.let { sessionId ->
        AlertDialog(
            onDismissRequest = { clientPickerSessionId.value = null },
            title = { Text("归属到客户") },
            text = {
                Column {
                    uiState.clients.forEach { client ->
                        TextButton(onClick = {
                            clientPickerSessionId.value = null
                            viewModel.assignSessionToClient(sessionId, client)
                        }) { Text(client.name) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { clientPickerSessionId.value = null }) { Text("取消") } },
        )
    }

    if (uiState.createForSessionId != null) {
        val name = remember { mutableStateOf("") }
        val community = remember { mutableStateOf("") }
        val phone = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = viewModel::dismissCreateClientDialog,
            title = { Text("新建客户并归属") },
            text = {
                Column {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("客户称呼") })
                    OutlinedTextField(community.value, { community.value = it }, label = { Text("小区") })
                    OutlinedTextField(phone.value, { phone.value = it }, label = { Text("电话") })
                    uiState.createClientError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = { viewModel.createClientAndAssign(name.value, community.value, phone.value) }) {
                    Text("新建并归属")
                }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissCreateClientDialog) { Text("取消") } },
        )
    }

    val gate = uiState.batchGateState
    if (gate.requiresConfirmation) {
        AlertDialog(
            onDismissRequest = viewModel::dismissLargeBatchPrompt,
            title = { Text("确认大批量整理") },
            text = { Text("待整理 ${gate.pendingItemsCount} 条（PDF ${gate.pendingPdfCount} 份）${gate.reason.orEmpty()}") },
            confirmButton = { TextButton(onClick = viewModel::confirmLargeBatchRun) { Text("开始整理") } },
            dismissButton = { TextButton(onClick = viewModel::dismissLargeBatchPrompt) { Text("稍后") } },
        )
    }
}

/** One session waiting for a client: its items, the suggested client and the assign actions. */
@Composable
fun NeedsClientSessionCard(
    session: InboxNeedsClientSessionUi,
    clients: List<ClientEntity>,
    onAssignClient: (ClientEntity) -> Unit,
    onOpenClientPicker: () -> Unit,
    onCreateClient: () -> Unit,
    onKeepDeferred: () -> Unit,
    onOpenItem: (InboxItemEntity) -> Unit,
) {
    val suggested = clients.firstOrNull { it.id == session.suggestedClientId }
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${session.source} · ${session.items.size} 条待归属", style = MaterialTheme.typography.titleSmall)
            session.items.forEach { item -> InboxImageThumbnailTile(item) { onOpenItem(item) } }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (suggested != null) {
                    OutlinedButton(onClick = { onAssignClient(suggested) }) { Text("归到「${suggested.name}」") }
                }
                OutlinedButton(onClick = onOpenClientPicker) { Text("选择客户") }
                OutlinedButton(onClick = onCreateClient) { Text("新建客户") }
                TextButton(onClick = onKeepDeferred) { Text("暂留") }
            }
        }
    }
}

/** One inbox item: a thumbnail when it is a decodable image, else its text or type. */
@Composable
fun InboxImageThumbnailTile(item: InboxItemEntity, onClick: () -> Unit) {
    val bitmap = remember(item.mediaPath) { item.mediaPath?.let { decodeScaledThumbnail(it, 360) } }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        bitmap?.let { Image(it, contentDescription = null, modifier = Modifier.size(48.dp)) }
        Text(
            item.rawText?.takeIf { it.isNotBlank() }
                ?: item.mediaPath?.substringAfterLast('/')
                ?: item.msgType,
            maxLines = 2,
        )
    }
}

/** Decodes an image file subsampled towards [bound] px on its long side; null when it doesn't decode. */
private fun decodeScaledThumbnail(path: String, bound: Int): ImageBitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    val sample = Integer.highestOneBit((maxOf(bounds.outWidth, bounds.outHeight) / bound).coerceAtLeast(1))
    BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
}.getOrNull()

/**
 * A tapped item's preview: an image fullscreen (decoded at a 2048 bound, pinch zoom and pan), a PDF's
 * first 6 pages. Other kinds have no preview.
 */
@Composable
fun InboxItemPreviewDialog(item: InboxItemEntity, onDismiss: () -> Unit) {
    val path = item.mediaPath ?: return
    val isPdf = path.endsWith(".pdf", ignoreCase = true)
    if (!isPdf && item.msgType != DbConstants.InboxMsgType.IMAGE) return
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            if (isPdf) {
                val pages by produceState<Result<List<ImageBitmap>>?>(null, path) {
                    value = runCatching { PdfPageBitmapLoader.renderPages(File(path), maxPages = 6) }
                }
                pages?.exceptionOrNull()?.let { Text("PDF 预览渲染失败", Modifier.align(Alignment.Center), color = Color.White) }
                LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    itemsIndexed(pages?.getOrNull().orEmpty()) { index, page ->
                        Image(page, contentDescription = "PDF 第 ${index + 1} 页", modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
                    }
                }
            } else {
                val bitmap by produceState<ImageBitmap?>(null, path) { value = withContext(Dispatchers.IO) { decodeScaledThumbnail(path, 2048) } }
                val scale = remember { mutableFloatStateOf(1f) }
                val offset = remember { mutableStateOf(Offset.Zero) }
                bitmap?.let {
                    Image(
                        it,
                        contentDescription = "图片预览",
                        modifier = Modifier.fillMaxSize().pointerInput(Unit, InboxFullscreenImageDialogGestures(scale, offset)).graphicsLayer {
                            scaleX = scale.floatValue
                            scaleY = scale.floatValue
                            translationX = offset.value.x
                            translationY = offset.value.y
                        },
                    )
                }
            }
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd)) {
                Icon(Icons.Filled.Close, contentDescription = "关闭预览", tint = Color.White)
            }
        }
    }
}
