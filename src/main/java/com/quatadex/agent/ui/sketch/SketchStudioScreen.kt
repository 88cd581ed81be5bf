/*
 * Builds the sketch studio screen. A stateful entry wires a view model's state and methods into a
 * stateless page, which is split into private pieces for the client menu, the result area,
 * reference photos, preset chips and hold-to-talk. State flows one way: uiState from the view
 * model is only read, and every action goes back through the passed lambdas. Picked and
 * photographed images become file paths under the cache's sketch_refs folder before the view model
 * sees them. History and result images are loaded from their result file, with the archive path as
 * fallback. The send sheet and the client menu keep their open state in local remembered values,
 * while the fullscreen dialog opens and closes with the view model's previewingSketch.
 */
package com.quatadex.agent.ui.sketch

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatadex.agent.sketch.RenovationPromptBuilder
import com.quatadex.agent.sketch.SketchHistoryRecord
import com.quatadex.agent.sketch.SketchJobState
import com.quatadex.agent.ui.components.SketchFullscreenPreviewContent
import com.quatadex.agent.ui.sketch.ComposableSingletonsSketchStudioScreenKt as Parts
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * The sketch studio: the view model comes from Koin with the two route ids; picked and photographed
 * reference images are copied into the cache first, and an opened chat replaces the studio.
 */
@Composable
fun SketchStudioScreen(
    onBack: () -> Unit,
    initialClientId: Long?,
    returnThreadId: Long?,
    onNavigateToChat: (Long) -> Unit,
    viewModel: SketchStudioViewModel = koinViewModel { parametersOf(initialClientId, returnThreadId) },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val micPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keyed on the view model, so event collection starts once per view model instance and
    // restarts only if a different instance is supplied.
    LaunchedEffect(viewModel) {
        viewModel.events.collect(SketchEventCollector(context, onNavigateToChat, micPermissionLauncher))
    }
    // The picker is capped at two items, the same limit at which ReferenceImages hides its add
    // buttons. Copying runs on the IO dispatcher, and mapNotNull drops any URI whose copy failed,
    // so only readable paths reach the view model.
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(2)) { uris ->
        scope.launch { viewModel.addReferenceImagePaths(withContext(Dispatchers.IO) { uris.mapNotNull { copyToCache(context, it) } }) }
    }
    // Holds the file handed to the camera, because the TakePicture result only reports success and
    // not where the photo went.
    val cameraFile = remember { mutableStateOf<File?>(null) }
    // The path is added only when the camera reports it saved the picture; a cancelled capture
    // adds nothing.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        cameraFile.value?.takeIf { saved }?.let { viewModel.addReferenceImagePaths(listOf(it.absolutePath)) }
    }
    val share = { record: SketchHistoryRecord -> shareToWeChat(context, record) }
    SketchStudioContent(
        uiState,
        onBack,
        viewModel::selectClient,
        { viewModel.selectClient(null) },
        {
            // The name is stamped with the current time so each shot gets its own file. The parent
            // folder is created before the FileProvider URI is built and the camera writes to it.
            val file = File(context.cacheDir, "sketch_refs/site_${System.currentTimeMillis()}.jpg").apply { parentFile?.mkdirs() }
            // Set before launching, so the result callback can find this file.
            cameraFile.value = file
            // The camera writes through a content URI; the authority string is the same one
            // shareToWeChat uses.
            cameraLauncher.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
        },
        viewModel::updatePromptInput,
        viewModel::toggleAreaPreset,
        viewModel::toggleStylePreset,
        viewModel::removeReferenceImage,
        viewModel::onVoiceButtonPressed,
        viewModel::onVoiceButtonReleased,
        viewModel::startGeneration,
        viewModel::cancelGeneration,
        viewModel::selectHistoryRecord,
        viewModel::refineFromRecord,
        viewModel::openFullscreenPreview,
        viewModel::sendRecordToClientChat,
        share,
        { photoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        viewModel::sendRecordToChat,
    )
    // The dialog exists only while previewingSketch is non-null. Both dismissing and the close
    // button go through dismissFullscreenPreview, so the view model decides when it closes.
    uiState.previewingSketch?.let { display ->
        Dialog(onDismissRequest = viewModel::dismissFullscreenPreview, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            SketchFullscreenPreviewContent(
                display = display,
                onClose = viewModel::dismissFullscreenPreview,
                onShareToWechat = { uiState.history.firstOrNull { it.resultFilePath == display.filePath }?.let(share) },
            )
        }
    }
}

/**
 * The studio page. "发到对话" opens a sheet of target chats when there are clients (the general
 * chat or a client's own); without clients it sends to the record's client chat directly.
 */
@Composable
fun SketchStudioContent(
    uiState: SketchStudioUiState,
    onBack: () -> Unit,
    onSelectClient: (Long) -> Unit,
    onClearClient: () -> Unit,
    onTakeSitePhoto: () -> Unit,
    onPromptChange: (String) -> Unit,
    onToggleArea: (String) -> Unit,
    onToggleStyle: (String) -> Unit,
    onRemoveReferenceImage: (String) -> Unit,
    onVoicePress: () -> Unit,
    onVoiceRelease: (Boolean) -> Unit,
    onGenerate: () -> Unit,
    onCancelGeneration: () -> Unit,
    onSelectHistory: (SketchHistoryRecord) -> Unit,
    onRefine: (SketchHistoryRecord) -> Unit,
    onOpenFullscreen: (SketchHistoryRecord) -> Unit,
    onSendToChat: (SketchHistoryRecord) -> Unit,
    onShareWeChat: (SketchHistoryRecord) -> Unit,
    onPickPhotos: () -> Unit = {},
    onSendRecordToChat: (SketchHistoryRecord, Long?) -> Unit = { _, _ -> },
) {
    // A non-null value both opens the send sheet and remembers which record it is for; setting it
    // to null closes the sheet.
    val sendTargetRecord = remember { mutableStateOf<SketchHistoryRecord?>(null) }
    // Null for any job state other than Running, so every later check on running means that no job
    // is in progress.
    val running = uiState.jobState as? SketchJobState.Running
    Scaffold(
        topBar = {
            TopAppBar(
                title = Parts.titleText,
                navigationIcon = { IconButton(onClick = onBack, modifier = Modifier.testTag("btn_sketch_back"), content = Parts.backIcon) },
                actions = { ClientPicker(uiState, onSelectClient, onClearClient) },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ResultArea(uiState, running, onOpenFullscreen)
            // The share, send and refine actions show only when a record is active and no
            // generation is running.
            uiState.activeRecord?.takeIf { running == null }?.let { record ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { onShareWeChat(record) }, content = Parts.shareWeChatButtonContent)
                    /**
                     * With no clients, the record goes straight to onSendToChat; otherwise the
                     * sheet opens so a target can be chosen.
                     */
                    Button(
                        onClick = { if (uiState.clients.isEmpty()) onSendToChat(record) else sendTargetRecord.value = record },
                        modifier = Modifier.testTag("btn_sketch_send_to_chat"),
                        content = Parts.sendToChatButtonContent,
                    )
                    TextButton(onClick = { onRefine(record) }, content = Parts.refineButtonContent)
                }
            }
            if (uiState.history.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Items are keyed by record id, so ids in history must be unique, as LazyRow
                    // requires distinct keys.
                    items(uiState.history, key = { it.id }) { item ->
                        LocalImage(item.resultFilePath, item.archiveFilePath, item.title,
                            Modifier.size(64.dp).clip(MaterialTheme.shapes.small).clickable(onClick = SelectHistoryAction(onSelectHistory, item)))
                    }
                }
            }
            uiState.errorMessage?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("text_sketch_error"))
            }
            ReferenceImages(uiState, onTakeSitePhoto, onPickPhotos, onRemoveReferenceImage)
            // Areas are a set, so any number of chips can be selected at once.
            PresetChips(RenovationPromptBuilder.AREA_PRESETS, uiState.selectedAreas::contains, onToggleArea)
            // Style is a single value, so at most one style chip shows as selected.
            PresetChips(RenovationPromptBuilder.STYLE_PRESETS, { it == uiState.selectedStyle }, onToggleStyle)
            OutlinedTextField(
                value = uiState.promptInput,
                onValueChange = onPromptChange,
                modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp).testTag("input_sketch_prompt"),
                placeholder = Parts.promptPlaceholder,
            )
            VoiceHoldButton(uiState, onVoicePress, onVoiceRelease)
            if (running != null) {
                OutlinedButton(onClick = onCancelGeneration, modifier = Modifier.fillMaxWidth(), content = Parts.cancelButtonContent)
            } else {
                // Enabled as soon as any input is present. For example, a blank prompt with no
                // areas but the style set to one preset still enables it.
                Button(
                    onClick = onGenerate,
                    enabled = uiState.promptInput.isNotBlank() || uiState.selectedAreas.isNotEmpty() || uiState.selectedStyle != null,
                    modifier = Modifier.fillMaxWidth().testTag("btn_sketch_generate"),
                ) { Text(if (uiState.isEditMode) "按现场图改" else "生成效果图") }
            }
        }
    }
    sendTargetRecord.value?.let { pending ->
        ModalBottomSheet(onDismissRequest = { sendTargetRecord.value = null }) {
            LazyColumn(Modifier.padding(bottom = 24.dp)) {
                item {
                    // Closes the sheet before sending; a null client id stands for the general
                    // chat.
                    TextButton(onClick = { sendTargetRecord.value = null; onSendRecordToChat(pending, null) }, modifier = Modifier.padding(horizontal = 8.dp)) {
                        Text("发到通用对话")
                    }
                }
                // The preselected client is the record's own client when it has one, else the
                // client currently chosen in the studio. The lambda ignores its first argument and
                // passes only the client id on.
                items(uiState.clients.size) { index ->
                    SketchClientOptionItem(
                        uiState.clients, index, pending.clientId ?: uiState.selectedClientId,
                        { _, clientId -> onSendRecordToChat(pending, clientId) }, pending, sendTargetRecord,
                    )
                }
            }
        }
    }
}

/** A client row of the send sheet: closes the sheet, then hands on the record's time and the client's id. */
class SendTargetClick(
    private val onSendToChatTarget: (Long, Long?) -> Unit,
    private val pendingSendRecord: SketchHistoryRecord,
    private val option: SketchClientOption,
    private val sendTargetRecord: MutableState<SketchHistoryRecord?>,
) : () -> Unit {
    override fun invoke() {
        sendTargetRecord.value = null
        onSendToChatTarget(pendingSendRecord.createdAtMillis, option.id)
    }
}

/**
 * Shows the selected client's label, or "不存客户" when none is selected, and opens a menu with a
 * no-client entry followed by every client. Each entry closes the menu before calling back.
 */
@Composable
private fun ClientPicker(uiState: SketchStudioUiState, onSelectClient: (Long) -> Unit, onClearClient: () -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded.value = true }, modifier = Modifier.testTag("btn_sketch_client")) {
            Parts.personIcon()
            Text(uiState.selectedClient?.label ?: "不存客户", modifier = Modifier.padding(start = 4.dp))
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            DropdownMenuItem(text = Parts.noClientMenuText, onClick = { expanded.value = false; onClearClient() })
            uiState.clients.forEach { option ->
                DropdownMenuItem(text = { Text(option.label) }, onClick = { expanded.value = false; onSelectClient(option.id) })
            }
        }
    }
}

/**
 * Picks one of three views in order: a running job wins over an active record, and the placeholder
 * shows only when there is neither. The square surface keeps the same size across all three.
 */
@Composable
private fun ResultArea(uiState: SketchStudioUiState, running: SketchJobState.Running?, onOpenFullscreen: (SketchHistoryRecord) -> Unit) {
    val record = uiState.activeRecord
    Surface(Modifier.fillMaxWidth().aspectRatio(1f), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainerLow) {
        when {
            // Shows the job's phase text and elapsed seconds, both read from the Running state on
            // each recomposition.
            running != null -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                Parts.sparkleIcon()
                Text("${running.phaseText}（${running.elapsedSeconds} 秒）", modifier = Modifier.padding(top = 8.dp))
            }
            record != null -> {
                // Holding the image of an edit shows the site photo it started from.
                val holdingOriginal = remember(record.id) { mutableStateOf(false) }
                /**
                 * The sourceImagePath check here is what the !! below relies on.
                 */
                val showOriginal = holdingOriginal.value && record.sourceImagePath != null
                Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(record.title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.testTag("text_sketch_result_title"))
                    // The archive fallback applies only to the result image; the source photo is
                    // shown with no fallback.
                    LocalImage(
                        if (showOriginal) record.sourceImagePath!! else record.resultFilePath,
                        record.archiveFilePath.takeUnless { showOriginal }, record.title,
                        Modifier.fillMaxSize().clickable { onOpenFullscreen(record) }
                            .then(if (record.isEditMode) Modifier.pointerInput(record.id, HoldCompareOriginalPointerHandler(holdingOriginal)) else Modifier),
                    )
                }
            }
            else -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                Parts.sparkleIcon()
                Text("选部位、风格或说说想法，生成装修意向图", modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}

/**
 * Lists the current reference photos, each with a small remove badge over its top-right corner.
 * The camera and pick buttons disappear once two photos are present.
 */
@Composable
private fun ReferenceImages(uiState: SketchStudioUiState, onTakeSitePhoto: () -> Unit, onPickPhotos: () -> Unit, onRemove: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        uiState.referenceImagePaths.forEach { path ->
            Box(Modifier.size(56.dp)) {
                LocalImage(path, null, "现场图", Modifier.fillMaxSize().clip(MaterialTheme.shapes.small))
                // The badge sits above the thumbnail and removes the photo by its path.
                Box(
                    Modifier.align(Alignment.TopEnd).size(20.dp).clip(CircleShape).background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.6f))
                        .clickable { onRemove(path) },
                    contentAlignment = Alignment.Center,
                ) { Parts.removePhotoIcon() }
            }
        }
        if (uiState.referenceImagePaths.size < 2) {
            OutlinedButton(onClick = onTakeSitePhoto, content = Parts.takeSitePhotoButtonContent)
            OutlinedButton(onClick = onPickPhotos, modifier = Modifier.testTag("btn_sketch_pick_photos"), content = Parts.pickPhotosButtonContent)
        }
    }
}

/**
 * Draws one chip per preset, wrapping across lines. Selection comes from the caller's predicate,
 * so this piece serves both the multi-select areas and the single style.
 */
@Composable
private fun PresetChips(presets: List<String>, isSelected: (String) -> Boolean, onToggle: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        presets.forEach { preset ->
            FilterChip(selected = isSelected(preset), onClick = { onToggle(preset) }, label = { Text(preset) })
        }
    }
}

/**
 * The label prefers the transcribing text over the recording text, so a finished recording that is
 * still being recognised shows "正在识别…".
 */
@Composable
private fun VoiceHoldButton(uiState: SketchStudioUiState, onVoicePress: () -> Unit, onVoiceRelease: (Boolean) -> Unit) {
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    val label = when {
        uiState.isTranscribingVoice -> "正在识别…"
        uiState.isVoiceRecording -> "松开结束，上滑取消"
        else -> "按住说话"
    }
    // Only isTranscribingVoice is the pointerInput key, so the handler built when that value last
    // changed keeps running. Recompositions that change other uiState fields do not replace it.
    Surface(
        Modifier.fillMaxWidth().testTag("btn_sketch_voice")
            .pointerInput(uiState.isTranscribingVoice, VoiceHoldPointerHandler(uiState, haptic, onVoicePress, density, onVoiceRelease)),
        shape = MaterialTheme.shapes.medium,
        color = if (uiState.isVoiceRecording) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(label, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Starts with no bitmap, and shows a plain surfaceVariant box until loading finishes or when
 * nothing could be loaded. Loading reruns whenever path or fallbackPath changes.
 */
@Composable
private fun LocalImage(path: String, fallbackPath: String?, description: String, modifier: Modifier) {
    // The bitmap is read from disk on the IO dispatcher, so this composable never blocks on file
    // access.
    val bitmap by produceState(initialValue = null as androidx.compose.ui.graphics.ImageBitmap?, path, fallbackPath) {
        value = withContext(Dispatchers.IO) { loadLocalImageBitmap(path, fallbackPath) }
    }
    bitmap?.let { Image(it, contentDescription = description, modifier = modifier, contentScale = ContentScale.Crop) }
        ?: Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant))
}

/** Copies a picked image into the cache, so the studio keeps a readable file path. */
private fun copyToCache(context: Context, uri: Uri): String? = runCatching {
    // The name comes from nanoTime, so two images copied in one batch get different files. The
    // .jpg suffix is fixed whatever the source format is.
    val file = File(context.cacheDir, "sketch_refs/pick_${System.nanoTime()}.jpg").apply { parentFile?.mkdirs() }
    // A null stream fails the !!, and runCatching turns that failure, like any IO error, into a
    // null result.
    context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use(input::copyTo) }
    file.absolutePath
}.getOrNull()

/** Hands the image to WeChat, or to the system share sheet when WeChat isn't installed. */
internal fun shareToWeChat(context: Context, record: SketchHistoryRecord) {
    // Prefers the result file, then the archive file. When neither exists as a file, the function
    // returns without sharing anything.
    val file = File(record.resultFilePath).takeIf { it.isFile } ?: record.archiveFilePath?.let(::File)?.takeIf { it.isFile } ?: return
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Adding the URI as clip data lets the read-permission flag below reach the receiving app.
        clipData = ClipData.newUri(context.contentResolver, record.title, uri)
        // NEW_TASK is needed because the context may not be an activity.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        // Tries a copy of the intent bound to a single package first. If no activity in that
        // package can handle it, the chooser below offers the unbound intent instead.
        context.startActivity(Intent(intent).setPackage("com.tencent.mm"))
    } catch (_: ActivityNotFoundException) {
        context.startActivity(Intent.createChooser(intent, "发微信").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Sample state with one client, one area, a style and a prompt set; every other field keeps its
 * default.
 */
internal val previewSampleUiState = SketchStudioUiState(
    clients = listOf(SketchClientOption(1, "王女士", "阳光花园")),
    selectedClientId = 1,
    selectedAreas = setOf("电视背景墙"),
    selectedStyle = "奶油风",
    promptInput = "客厅做双眼皮吊顶",
)
