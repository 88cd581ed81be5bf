/*
 * Builds the chat screen in Compose from one ChatViewModel, which Koin resolves per thread id.
 * ChatScreen gathers the view-model state, the pending shared write, the drawer and list state and
 * the platform launchers. It wraps ChatScreenContent in a drawer of clients and shows each dialog
 * while its ui-state value is set. ChatScreenContent lays out the top bar, the banners, the lazy
 * message list and the input bar, and keeps the list following the newest message until the user
 * scrolls away or jumps to a search hit. State flows down as ChatUiState and user actions flow
 * back up as callbacks, most of them small function objects built around the view model.
 */
package com.quatadex.agent.ui.chat

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatadex.agent.R
import com.quatadex.agent.data.db.DbConstants.MessageStatus
import com.quatadex.agent.data.search.MessageSearchHit
import com.quatadex.agent.sketch.SketchHistoryRecord
import com.quatadex.agent.tools.builtin.QuoteExportDisplay
import com.quatadex.agent.tools.builtin.QuoteResultDisplay
import com.quatadex.agent.tools.builtin.ReplyOptionsDisplay
import com.quatadex.agent.tools.builtin.SketchResultDisplay
import com.quatadex.agent.tools.builtin.WebSearchToolDisplay
import com.quatadex.agent.ui.chat.voice.VoiceRecordingStatusBar
import com.quatadex.agent.ui.chat.voice.WebSearchSourcesCard
import com.quatadex.agent.ui.components.ActivationDialog
import com.quatadex.agent.ui.components.DreamMarkdown
import com.quatadex.agent.ui.components.FactConflictCard
import com.quatadex.agent.ui.components.MissedMemorySaveBanner
import com.quatadex.agent.ui.components.QuoteDetailsDialog
import com.quatadex.agent.ui.components.QuoteExportedFileCard
import com.quatadex.agent.ui.components.QuotePdfPreviewDialog
import com.quatadex.agent.ui.components.QuoteResultCard
import com.quatadex.agent.ui.components.ReplyOptionsCardSection
import com.quatadex.agent.ui.components.SketchFullscreenPreviewContent
import com.quatadex.agent.ui.components.SketchResultCard
import com.quatadex.agent.ui.drawer.ClientDrawerContent
import com.quatadex.agent.ui.drawer.CreateClientDialogContent
import com.quatadex.agent.ui.navigation.LocalNavigateToInbox
import com.quatadex.agent.ui.navigation.LocalNavigateToLocalImport
import com.quatadex.agent.ui.navigation.LocalNavigateToSketchStudio
import com.quatadex.agent.ui.sketch.shareToWeChat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** The cards a reply can carry, by the names the chat list uses for them. */
typealias MessageQuote = QuoteResultDisplay
/**
 * ExportedFile and MessageSketch are aliases rather than new types, so a QuoteExportDisplay or a
 * SketchResultDisplay can be passed wherever these names appear.
 */
typealias ExportedFile = QuoteExportDisplay
typealias MessageSketch = SketchResultDisplay

/**
 * Sample state in which only the input text is set, so every other ChatUiState field keeps its
 * default.
 */
internal val previewChatState = ChatUiState(inputText = "客厅刷墙多少钱？")
/**
 * A single sample hit, with its fields given positionally in the order MessageSearchHit declares
 * them.
 */
internal val previewSearchHits = listOf(MessageSearchHit(1L, 1L, "user", "客厅贴瓷砖", "客厅贴瓷砖多少钱", 0L))

/**
 * The chat route: the drawer of clients around the conversation of the open thread (the global
 * assistant when [threadId] is null), with its dialogs.
 */
@Composable
fun ChatScreen(
    modifier: Modifier = Modifier,
    threadId: Long? = null,
    onNavigateToAdmin: () -> Unit = {},
    viewModel: ChatViewModel = koinViewModel(key = "chat_$threadId") { parametersOf(threadId) },
) {
    // The context is captured here for the permission check, for copying picked images and for the
    // clipboard and share helpers further down.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The State holder is kept as well as its value because it is handed to the event collector.
    // That collector is started once per view model, so it needs the holder to read the latest
    // state when an event arrives, not the value from its first composition.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState = uiStateHolder.value
    val pendingWrite by viewModel.pendingSharedWrite.collectAsStateWithLifecycle()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val listState = rememberLazyListState()
    // Written by the event collector and read by the effect below. It stays set until the target
    // message is actually present in the timeline.
    val pendingScrollMessageId = remember { mutableStateOf<Long?>(null) }
    val navigateToInbox = LocalNavigateToInbox.current
    val navigateToLocalImport = LocalNavigateToLocalImport.current
    val navigateToSketchStudio = LocalNavigateToSketchStudio.current

    // The effect is keyed on the view model, so event collection restarts only when a different
    // view model arrives, for example when another thread id produces another Koin key.
    LaunchedEffect(viewModel) {
        viewModel.events.collect(ChatScreenUiEventCollector(context, scope, drawerState, listState, uiStateHolder, pendingScrollMessageId))
    }
    // The entries are rebuilt only when the messages list or the compaction-events list changes
    // identity, so recompositions caused by other state fields reuse the same list.
    val timelineEntries = remember(uiState.messages, uiState.compactionEvents) {
        buildChatTimelineEntries(uiState.messages, uiState.compactionEvents)
    }
    // The effect reruns whenever the target or the entries change. A target that is not yet in the
    // list stays pending until a later entries list contains it, for example after older history
    // has loaded.
    LaunchedEffect(pendingScrollMessageId.value, timelineEntries) {
        val target = pendingScrollMessageId.value ?: return@LaunchedEffect
        val index = timelineEntries.indexOfFirst { it is ChatTimelineEntry.Message && it.item.id == target }
        if (index >= 0) {
            // The found index is shifted by one while hasMoreHistory is true, because the
            // load-older header then takes list index 0. For example, a message at entry index 5
            // is scrolled to as list item 6. The target is cleared only after the scroll call
            // returns.
            listState.animateScrollToItem(index + if (uiState.hasMoreHistory) 1 else 0)
            pendingScrollMessageId.value = null
        }
    }

    // The picker returns a list of uris that may be empty. The copies run on the IO dispatcher,
    // and any uri whose copy fails comes back null and is dropped by mapNotNull. Attachments are
    // added only when at least one copy succeeded.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        scope.launch {
            val paths = withContext(Dispatchers.IO) { uris.mapNotNull { copyPickedImage(context, it) } }
            if (paths.isNotEmpty()) viewModel.addPendingAttachments(paths)
        }
    }
    // The permission is checked once, when this state is first remembered. After that the value
    // changes only through the request callback below.
    var hasMicPermission by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // Set to true by the voice button when the permission is missing. The dialog further down then
    // offers to request it.
    var showMicRationale by remember { mutableStateOf(false) }
    // The result of the system permission prompt is written straight into hasMicPermission, which
    // the input bar uses as a key for its gesture handler.
    val requestMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasMicPermission = granted
    }

    // Each drawer callback is created inside remember(viewModel), so recompositions hand
    // ClientDrawerContent the same function instances. The inbox and import actions do nothing
    // when their navigation locals are null.
    ModalNavigationDrawer(
        drawerState = drawerState,
        modifier = modifier,
        drawerContent = {
            ClientDrawerContent(
                isGlobalSelected = uiState.currentClient == null,
                selectedClientId = uiState.currentClient?.id,
                searchQuery = uiState.drawerSearchQuery,
                followingClients = uiState.followingClients,
                inProgressClients = uiState.inProgressClients,
                closedClients = uiState.closedClients,
                inboxStatusText = stringResource(R.string.drawer_inbox_placeholder),
                onSearchQueryChange = remember(viewModel) { DrawerSearchQueryChangedFunction(viewModel) },
                onSelectGlobal = remember(viewModel) { SelectGlobalThreadFunction(viewModel) },
                onSelectClient = remember(viewModel) { SelectClientFunction(viewModel) },
                onClickCreateClient = remember(viewModel) { OpenCreateClientDialogFunction(viewModel) },
                onClickInboxStatus = { navigateToInbox?.invoke() },
                onClickBatchImport = { navigateToLocalImport?.invoke() },
                onClickSettings = onNavigateToAdmin,
                onChangeClientStatus = remember(viewModel) { UpdateClientStatusFunction(viewModel) },
            )
        },
    ) {
        // The twelve leading arguments are positional and must stay in ChatScreenContent's
        // parameter order. Opening the drawer runs inside a coroutine of the composition scope,
        // which is passed in as the receiver. The callbacks built inside the timeline lambda are
        // not remembered, so new instances are created on each recomposition.
        ChatScreenContent(
            uiState,
            { scope.launch { OpenDrawerLambda(drawerState)(this) } },
            viewModel::updateDraft,
            viewModel::sendMessage,
            remember(viewModel) { StopGenerationFunction(viewModel) },
            remember(viewModel) { OpenHistorySearch(viewModel) },
            { pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            { navigateToSketchStudio?.invoke(uiState.currentClient?.id, uiState.currentThreadId) },
            remember(viewModel) { RemovePendingAttachment(viewModel) },
            remember(viewModel) { LoadOlderMessages(viewModel) },
            remember(viewModel) { DismissError(viewModel) },
            remember(viewModel) { OpenActivationDialog(viewModel) },
            onNavigateToAdmin,
            listState = listState,
            hasMicrophonePermission = hasMicPermission,
            onVoicePermissionMissing = { showMicRationale = true },
            onVoicePressStart = remember(viewModel) { StartVoiceRecording(viewModel) },
            onVoiceDragCancelChange = remember(viewModel) { SetVoiceCancelling(viewModel) },
            onVoiceRelease = remember(viewModel) { FinishVoiceRecordingFunction(viewModel) },
            timeline = {
                ChatItemContent(
                    items = timelineEntries,
                    uiState = uiState,
                    onPreviewSketch = OpenSketchPreview(viewModel),
                    onPreviewQuoteDetails = OpenQuoteDetails(viewModel),
                    onMarkQuoteSent = { quote -> quote.quoteId?.let(MarkQuoteSentToClient(viewModel)) },
                    onShareQuotePdf = ShareQuotePdf(viewModel),
                    onExportQuoteExcel = ExportQuoteExcel(viewModel),
                    onPreviewQuotePdf = PreviewQuotePdf(viewModel),
                    onShareExportFile = ShareExportedFile(viewModel),
                    onPreviewExportPdf = PreviewExportedPdf(viewModel),
                    onShareSketch = { shareSketch(context, it) },
                    onCopyReplyOption = { copyToClipboard(context, it) },
                    onCopyMessage = { copyToClipboard(context, it) },
                    onRegenerateLast = RegenerateLast(viewModel),
                    onToggleReadAloud = ToggleReadAloud(viewModel),
                    onTtsPlaceholder = {},
                )
                if (uiState.currentClient != null) {
                    // Conflict cards appear only in a client thread. Their keys carry the
                    // "conflict_" prefix so they cannot clash with the other fixed keys in the
                    // same LazyColumn, because duplicate keys make the lazy list throw. Accepting
                    // the new value calls resolveFactConflict with true, and keeping the existing
                    // one calls it with false.
                    items(uiState.openFactConflicts, key = { "conflict_${it.id}" }) { conflict ->
                        FactConflictCard(
                            item = conflict,
                            onAcceptNewValue = { viewModel.resolveFactConflict(it, true) },
                            onKeepExistingValue = { viewModel.resolveFactConflict(it, false) },
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        )
                    }
                }
                uiState.missedMemorySaveSignal?.let { signal ->
                    item(key = "missed_save") {
                        // The banner is present only while a signal is set. Its fixed
                        // "missed_save" key allows at most one such banner in the list.
                        MissedMemorySaveBanner(signal, DismissMissedMemorySaveSignal(viewModel), Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
                    }
                }
            },
        )
    }

    // The confirm button closes the rationale first and then launches the system prompt, so the
    // dialog is already gone when the result lands in hasMicPermission.
    if (showMicRationale) {
        AlertDialog(
            onDismissRequest = { showMicRationale = false },
            text = { Text("语音输入需要麦克风权限") },
            confirmButton = {
                TextButton(onClick = { showMicRationale = false; requestMic.launch(Manifest.permission.RECORD_AUDIO) }, content = enableText)
            },
            dismissButton = { TextButton(onClick = { showMicRationale = false }, content = closeButtonText) },
        )
    }
    // This dialog, like the next two, is driven only by its ui-state flag. Closing it therefore
    // goes through the view-model callback, and the dialog remains until the state reports the
    // flag as false.
    if (uiState.showCreateClientDialog) {
        CreateClientDialogContent(
            errorMessage = uiState.createClientError,
            onDismiss = viewModel::dismissCreateClientDialog,
            onConfirm = viewModel::createClient,
        )
    }
    // History search needs a thread. The top-bar action that opens it is disabled when
    // currentThreadId is null.
    if (uiState.isSearchDialogOpen) {
        HistorySearchDialogContent(
            conversationTitle = uiState.threadTitle,
            results = uiState.historySearchResults,
            isSearching = uiState.isSearchingHistory,
            onSearch = viewModel::searchHistory,
            onOpenResult = viewModel::selectHistoryHit,
            onClose = viewModel::closeHistorySearch,
        )
    }
    // The activation dialog shows the current quota snapshot. It has separate callbacks for
    // dismissing, submitting a code and clearing the last error.
    if (uiState.showActivationDialog) {
        ActivationDialog(
            quotaSnapshot = uiState.activationQuota,
            isActivating = uiState.isActivatingCode,
            errorMessage = uiState.activationError,
            isFirstLaunchPrompt = uiState.isFirstLaunchActivationPrompt,
            onDismiss = viewModel::dismissActivationDialog,
            onSubmit = viewModel::submitActivationCode,
            onClearError = viewModel::clearActivationError,
        )
    }
    // The onDismissRequest handler is empty, so tapping outside or pressing back does not close
    // this dialog. Only the two buttons resolve the request, with true to write and false to
    // cancel. The preview shows at most 400 characters, so a 1000-character payload displays its
    // first 400.
    pendingWrite?.let { request ->
        AlertDialog(
            onDismissRequest = {},
            title = confirmWriteLibraryText,
            text = { Text("${request.relativePath}\n\n${request.content.take(400)}") },
            confirmButton = { Button(onClick = { viewModel.resolveSharedWrite(request, true) }, content = confirmWriteButtonText) },
            dismissButton = { TextButton(onClick = { viewModel.resolveSharedWrite(request, false) }, content = cancelButtonText) },
        )
    }
    // The quote details dialog and the PDF preview dialog are each shown while their state value
    // is non-null. Both close through the view model.
    uiState.previewingQuote?.let { QuoteDetailsDialog(quote = it, onDismiss = viewModel::closeQuoteDetails) }
    uiState.pdfPreviewState?.let { state ->
        QuotePdfPreviewDialog(state = state, onShare = { viewModel.sharePdfPreview(state) }, onDismiss = viewModel::closePdfPreview)
    }
    // The platform default width is turned off so the fullscreen sketch preview can span the whole
    // screen width. Sharing from the preview goes through the same shareSketch helper the cards
    // use.
    uiState.previewingSketch?.let { sketch ->
        androidx.compose.ui.window.Dialog(
            onDismissRequest = viewModel::closeSketchPreview,
            properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // Both close paths, the dialog's own dismiss request and the preview's close button,
            // call closeSketchPreview.
            SketchFullscreenPreviewContent(sketch, onClose = viewModel::closeSketchPreview, onShareToWechat = { shareSketch(context, sketch) })
        }
    }
}

/**
 * The conversation: top bar, status banners, the message list ([timeline]) and the input bar.
 * The twelve leading callbacks come in this order; the third receives the input text.
 */
@Composable
fun ChatScreenContent(
    uiState: ChatUiState,
    onOpenDrawer: () -> Unit,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onOpenHistorySearch: () -> Unit,
    onPickImages: () -> Unit,
    onOpenSketchStudio: () -> Unit,
    onRemovePendingAttachment: (String) -> Unit,
    onLoadOlder: () -> Unit,
    onDismissError: () -> Unit,
    onOpenActivation: () -> Unit,
    onGoToSettings: () -> Unit,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    hasMicrophonePermission: Boolean = true,
    onVoicePermissionMissing: (() -> Unit)? = null,
    onVoicePressStart: () -> Unit = {},
    onVoiceDragCancelChange: ((Boolean) -> Unit)? = null,
    onVoiceRelease: (Boolean) -> Unit = {},
    timeline: LazyListScope.() -> Unit = {},
) {
    // Starts as true, so a newly composed list follows the newest content. The flag is shared by
    // the effects below and by the user scroll tracker.
    val stickyFollowBottom = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // Runs for as long as this listState lives and is handed the sticky flag to update. The 48f
    // threshold is passed through unchanged.
    LaunchedEffect(listState) { trackStickyFollowBottom(listState, 48f, stickyFollowBottom) }
    // Restarts each time a different message begins streaming, whether the id changes to a new
    // value or to null.
    LaunchedEffect(uiState.streamingMessageId) { setStickyFollowOnStreamStart(uiState, stickyFollowBottom) }
    // A jump to a search hit stops following the latest message until a reply streams.
    LaunchedEffect(stickyFollowBottom.value, uiState.streamingText, uiState.messages.size, uiState.highlightedMessageId) {
        // Reruns on every change of the sticky flag, the streamed text, the message count or the
        // highlight, so each streamed chunk can trigger a scroll. While a search hit is
        // highlighted, following resumes only during generation.
        if (uiState.highlightedMessageId == null || uiState.isGenerating) autoScrollWhileSticky(stickyFollowBottom, listState)
    }
    // A newly set highlight turns following off, so the list stays on the hit instead of jumping
    // back to the bottom.
    LaunchedEffect(uiState.highlightedMessageId) { if (uiState.highlightedMessageId != null) stickyFollowBottom.value = false }
    // A thread opens at its latest message.
    val hasMessages = uiState.messages.isNotEmpty()
    // Keyed on the thread id and on whether any messages exist, so it fires when the user switches
    // threads or when the first messages arrive, not on every new message. With 10 messages and
    // the load-older header, index 11 is the bottom spacer.
    LaunchedEffect(uiState.currentThreadId, hasMessages) { if (hasMessages) listState.scrollToItem(uiState.messages.size + 1) }
    // Evaluated again whenever the first visible index moves or the more-history flag changes. The
    // decision to load older messages is left to loadOlderOnTopScroll.
    LaunchedEffect(listState.firstVisibleItemIndex, uiState.hasMoreHistory) { loadOlderOnTopScroll(listState, uiState, onLoadOlder) }
    // Remembered once and tied to the sticky flag. It is attached to the list through
    // nestedScroll, so user drags pass through it.
    val userScrollTracker = remember { UserScrollTracker(stickyFollowBottom) }

    Scaffold(
        modifier = modifier.testTag("chat_screen"),
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The title is limited to one line so a long thread title cannot push the
                        // centered bar out of shape.
                        Text(uiState.threadTitle, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        if (uiState.isDemoMode) {
                            Surface(shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.padding(start = 6.dp), content = demoBadgeText)
                        }
                    }
                },
                navigationIcon = { IconButton(onClick = onOpenDrawer, content = menuIcon) },
                actions = { IconButton(onClick = onOpenHistorySearch, enabled = uiState.currentThreadId != null, content = searchHistoryIcon) },
            )
        },
        bottomBar = {
            Column(Modifier.fillMaxWidth()) {
                // Receives the voice recording, cancelling, transcribing, elapsed-time and
                // amplitude values straight from the ui state. It sits above the input bar in the
                // bottom column.
                VoiceRecordingStatusBar(
                    isRecording = uiState.isRecordingVoice,
                    isCancelling = uiState.isCancellingVoice,
                    isTranscribing = uiState.isTranscribingVoice,
                    elapsedSeconds = uiState.voiceElapsedSeconds,
                    amplitude = uiState.voiceAmplitude,
                )
                // The arguments are positional and must match ChatInputBar's parameter order.
                ChatInputBar(uiState, onInputChange, onSend, onStop, onPickImages, onOpenSketchStudio, onRemovePendingAttachment, hasMicrophonePermission, onVoicePermissionMissing, onVoicePressStart, onVoiceDragCancelChange, onVoiceRelease)
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The relay warning waits until the relay status has loaded, so it does not flash
            // before the check completes. It is never shown in demo mode.
            if (uiState.isRelayStatusLoaded && !uiState.isRelayConfigured && !uiState.isDemoMode) {
                Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("尚未配置中转站，对话暂不可用", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = onOpenActivation) { Text("激活") }
                    TextButton(onClick = onGoToSettings, content = goToSettingsText)
                }
            }
            // The error row appears only while errorMessage is non-null. Its button hands the
            // dismissal to onDismissError.
            uiState.errorMessage?.let { error ->
                Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer).padding(horizontal = 16.dp).testTag("chat_error"), verticalAlignment = Alignment.CenterVertically) {
                    Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
                    TextButton(onClick = onDismissError, content = gotItText)
                }
            }
            Box(Modifier.weight(1f)) {
                LazyColumn(Modifier.fillMaxSize().nestedScroll(userScrollTracker).testTag("chat_list"), state = listState) {
                    // This optional header is the reason ChatScreen shifts scroll targets by one
                    // while hasMoreHistory is true.
                    if (uiState.hasMoreHistory) {
                        item(key = "load_older") {
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                // The button is disabled while a page is loading, so repeated taps
                                // cannot start overlapping loads.
                                TextButton(onClick = onLoadOlder, enabled = !uiState.isLoadingMore, content = loadOlderText)
                            }
                        }
                    }
                    timeline()
                    // The spacer is always the last item, after the timeline and any extra items
                    // the timeline lambda adds.
                    item(key = "bottom_spacer", content = listItemSpacer)
                }
                // The button is visible whenever the list can still scroll forward. Its click
                // rebuilds the timeline entries from the current state rather than reusing the
                // list remembered in ChatScreen.
                if (listState.canScrollForward) {
                    SmallFloatingActionButton(
                        onClick = { scope.launch { scrollToLatestEntry(uiState, buildChatTimelineEntries(uiState.messages, uiState.compactionEvents), listState) } },
                        modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                        content = scrollToBottomIcon,
                    )
                }
            }
        }
    }
}

/**
 * Renders the input row: thumbnails of pending attachments with a remove badge, an attach menu,
 * the text field, a hold-to-talk voice button, and send or stop depending on generation. All state
 * comes from uiState, and every action is reported through the callbacks.
 */
@Composable
private fun ChatInputBar(
    uiState: ChatUiState,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onPickImages: () -> Unit,
    onOpenSketchStudio: () -> Unit,
    onRemovePendingAttachment: (String) -> Unit,
    hasMicrophonePermission: Boolean,
    onVoicePermissionMissing: (() -> Unit)?,
    onVoicePressStart: () -> Unit,
    onVoiceDragCancelChange: ((Boolean) -> Unit)?,
    onVoiceRelease: (Boolean) -> Unit,
) {
    // The menu's open state is local to this bar and is not kept in ChatUiState.
    var attachMenuOpen by remember { mutableStateOf(false) }
    val haptic: HapticFeedback = LocalHapticFeedback.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        // The thumbnail row is laid out only when attachments are pending, so an empty list takes
        // no vertical space.
        if (uiState.pendingAttachmentPaths.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(bottom = 6.dp)) {
                uiState.pendingAttachmentPaths.forEach { path ->
                    Box(Modifier.size(56.dp)) {
                        Thumbnail(path, Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)))
                        // An 18 dp badge in the top-end corner of each thumbnail. Tapping it
                        // removes that attachment by its path.
                        Box(
                            Modifier.align(Alignment.TopEnd).size(18.dp).clip(CircleShape)
                                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                                .clickable { onRemovePendingAttachment(path) },
                            contentAlignment = Alignment.Center,
                        ) { removeImageBox() }
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box {
                IconButton(onClick = { attachMenuOpen = true }, content = addImageIcon)
                DropdownMenu(expanded = attachMenuOpen, onDismissRequest = { attachMenuOpen = false }) {
                    // Each menu item closes the menu before running its action, so the menu is
                    // already gone when the picker or the studio opens.
                    DropdownMenuItem(text = { Text("选照片") }, leadingIcon = photoLibraryIcon, onClick = { attachMenuOpen = false; onPickImages() })
                    DropdownMenuItem(text = { Text("画意向图") }, leadingIcon = brushIcon, onClick = { attachMenuOpen = false; onOpenSketchStudio() })
                }
            }
            // The indicator lines are made transparent so only the rounded shape shows. The field
            // grows up to five lines before it scrolls.
            TextField(
                value = uiState.inputText,
                onValueChange = onInputChange,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("chat_input"),
                placeholder = chatInputHintText,
                maxLines = 5,
                shape = RoundedCornerShape(24.dp),
                colors = TextFieldDefaults.colors(focusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent, unfocusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent),
            )
            // The gesture handler restarts whenever transcribing, generating or the microphone
            // permission changes, so the detector always receives the current values of these
            // three flags. The 120f is passed through as given.
            Box(
                Modifier.size(48.dp).testTag("chat_voice_button").pointerInput(uiState.isTranscribingVoice, uiState.isGenerating, hasMicrophonePermission) {
                    with(
                        ChatInputCapsuleBarVoiceGestureDetector(
                            uiState.isTranscribingVoice, uiState.isGenerating, hasMicrophonePermission, onVoicePermissionMissing,
                            haptic, onVoicePressStart, 120f, onVoiceDragCancelChange, onVoiceRelease,
                        ),
                    ) { invoke() }
                },
                contentAlignment = Alignment.Center,
            ) { micIcon() }
            // While a reply is generating, the stop button takes the place of send.
            if (uiState.isGenerating) {
                FilledIconButton(onClick = onStop, content = stopGeneratingIcon)
            } else {
                // Send is enabled when the text has non-blank content or at least one attachment
                // is pending. For example, "  " with no image leaves it disabled, while empty text
                // with one image enables it.
                FilledIconButton(
                    onClick = onSend,
                    enabled = uiState.inputText.isNotBlank() || uiState.pendingAttachmentPaths.isNotEmpty(),
                    content = sendMessageIcon,
                )
            }
        }
    }
}

/**
 * Loads a thumbnail for the path and shows a plain surface-coloured box until a bitmap arrives.
 */
@Composable
private fun Thumbnail(path: String, modifier: Modifier) {
    // The state starts as null and restarts when the path changes. While it is null, including
    // when produceThumbnail never sets a bitmap, the placeholder box is shown instead.
    val bitmap by produceState<ImageBitmap?>(null, path) { produceThumbnail(path) }
    bitmap?.let { Image(it, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop) }
        ?: Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant))
}

/** The user's own message, right-aligned, with its images above the text. */
@Composable
fun UserMessageBubble(
    content: String,
    imageAttachmentPaths: List<String>,
    onPreviewSketch: (String) -> Unit,
    isHighlighted: Boolean,
    modifier: Modifier = Modifier,
) {
    // The column is end-aligned so both the images and the text bubble sit on the right.
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), horizontalAlignment = Alignment.End) {
        // Each image is shown at 120 dp. Tapping it passes that image's path to onPreviewSketch.
        imageAttachmentPaths.forEach { path ->
            Thumbnail(path, Modifier.padding(bottom = 4.dp).size(120.dp).clip(RoundedCornerShape(12.dp)).clickable { onPreviewSketch(path) })
        }
        // The bubble is skipped when the text is blank, so a message made only of images shows
        // just the thumbnails.
        if (content.isNotBlank()) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
                modifier = Modifier.widthIn(max = 300.dp).then(
                    if (isHighlighted) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(16.dp)) else Modifier,
                ),
            ) {
                Text(content, Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
    }
}

/** A reply: its reasoning, tool progress, text and cards, with copy / read-aloud / regenerate on the last one. */
@Composable
fun AssistantMessageCard(
    content: String,
    isStreaming: Boolean,
    quotes: List<MessageQuote>,
    quoteExports: List<ExportedFile>,
    exportingQuote: Boolean,
    onPreviewQuoteDetails: (MessageQuote) -> Unit,
    onMarkQuoteSent: (MessageQuote) -> Unit,
    onShareQuotePdf: (MessageQuote) -> Unit,
    onExportQuoteExcel: (MessageQuote) -> Unit,
    onPreviewQuotePdf: (MessageQuote) -> Unit,
    onShareExportFile: (ExportedFile) -> Unit,
    onPreviewExportPdf: (ExportedFile) -> Unit,
    sketches: List<MessageSketch>,
    onPreviewSketch: (MessageSketch) -> Unit,
    onShareSketch: (MessageSketch) -> Unit,
    webSearches: List<WebSearchToolDisplay>,
    status: String,
    activeToolStatus: String?,
    isHighlighted: Boolean,
    isTtsLoading: Boolean,
    isTtsPlaying: Boolean,
    showAssistantActions: Boolean,
    replyOptions: ReplyOptionsDisplay?,
    showUnverifiedBadge: Boolean,
    onCopyReplyOption: (String) -> Unit,
    onCopyMessage: () -> Unit,
    onRegenerateLast: () -> Unit,
    onToggleReadAloud: () -> Unit,
    reasoning: String,
    modifier: Modifier = Modifier,
) {
    // When highlighted, the border is drawn first and 8 dp of inner padding is then added, so the
    // content does not touch the border.
    Column(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).then(
            if (isHighlighted) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp)).padding(8.dp) else Modifier,
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Reasoning is shown in small text and cut to four lines.
        if (reasoning.isNotBlank()) {
            Text(reasoning, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 4)
        }
        // The tool capsule pulses only while the reply is streaming. Its click is a no-op here.
        activeToolStatus?.let { ToolProgressCapsule(label = it, detail = null, animateLabel = isStreaming, onClick = {}) }
        webSearches.forEach { WebSearchSourcesCard(it) }
        if (content.isNotBlank()) DreamMarkdown(content = content, isStreaming = isStreaming)
        // Only these two statuses add a note: INTERRUPTED shows the stopped-generating text, and
        // ERROR shows the reply-interrupted text.
        if (status == MessageStatus.ERROR || status == MessageStatus.INTERRUPTED) {
            Text(if (status == MessageStatus.INTERRUPTED) "已停止生成" else "回复中断", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
        if (showUnverifiedBadge) {
            Text("金额未经报价工具核算", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
        // Every quote card in the message receives the same exportingQuote flag, so one export
        // marks all of them as exporting.
        quotes.forEach { quote ->
            QuoteResultCard(
                quote = quote,
                onPreviewDetails = { onPreviewQuoteDetails(quote) },
                onMarkSentToClient = { onMarkQuoteSent(quote) },
                onSharePdf = { onShareQuotePdf(quote) },
                onExportExcel = { onExportQuoteExcel(quote) },
                isExporting = exportingQuote,
                onPreviewPdf = { onPreviewQuotePdf(quote) },
            )
        }
        quoteExports.forEach { export ->
            QuoteExportedFileCard(export = export, onShare = { onShareExportFile(export) }, onPreviewPdf = { onPreviewExportPdf(export) })
        }
        sketches.forEach { sketch ->
            SketchResultCard(display = sketch, onShareToWechat = { onShareSketch(sketch) }, onFullscreen = { onPreviewSketch(sketch) })
        }
        replyOptions?.let { ReplyOptionsCardSection(display = it, onCopyOption = { option -> onCopyReplyOption(option.text) }) }
        // The action row appears only after streaming has ended and only for non-blank content.
        // Regenerate is offered only when showAssistantActions is true.
        if (!isStreaming && content.isNotBlank()) {
            Row {
                IconButton(onClick = onCopyMessage) { Icon(Icons.Default.ContentCopy, contentDescription = "复制") }
                // The button is dimmed to half opacity while audio is loading. Its description
                // switches to the stop text while audio is loading or playing.
                IconButton(onClick = onToggleReadAloud, modifier = Modifier.alpha(if (isTtsLoading) 0.5f else 1f)) {
                    Icon(Icons.Default.VolumeUp, contentDescription = if (isTtsPlaying || isTtsLoading) "停止朗读" else "朗读")
                }
                if (showAssistantActions) {
                    IconButton(onClick = onRegenerateLast) { Icon(Icons.Default.Refresh, contentDescription = "重新生成") }
                }
            }
        }
    }
}

/** The running tool's status in a capsule; the label pulses while [animateLabel] is on. */
@Composable
fun ToolProgressCapsule(
    label: String,
    detail: String?,
    animateLabel: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // While animating, the alpha runs from 0.45 to 1 over 900 ms and back, so one full pulse takes
    // 1.8 s. When not animating, the alpha is fixed at 1.
    val alpha = if (animateLabel) {
        rememberInfiniteTransition(label = "tool").animateFloat(0.45f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "toolLabel").value
    } else {
        1f
    }
    // RoundedCornerShape(50) is given as a percentage, which rounds the ends into a pill.
    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.surfaceVariant, modifier = modifier.clickable(onClick = onClick)) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
            Text(label, Modifier.alpha(alpha), style = MaterialTheme.typography.bodyMedium)
            detail?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

/** Search of the open thread's history; a tap on a hit jumps to that message. */
@Composable
fun HistorySearchDialogContent(
    conversationTitle: String,
    results: List<MessageSearchHit>,
    isSearching: Boolean,
    onSearch: (String) -> Unit,
    onOpenResult: (MessageSearchHit) -> Unit,
    onClose: () -> Unit,
) {
    // The query lives only in this dialog. A search runs only when the trailing icon is tapped,
    // not on every keystroke.
    var query by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = searchHistoryTitleText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(conversationTitle, style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = enterKeywordText,
                    singleLine = true,
                    trailingIcon = { IconButton(onClick = { onSearch(query) }, content = searchIcon) },
                    modifier = Modifier.testTag("history_search_input"),
                )
                // The searching text appears above the results while a search runs, and the
                // earlier results stay listed.
                if (isSearching) Text("搜索中…")
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // Hits are keyed by messageId, so results must not repeat a message id,
                    // because duplicate keys make the lazy list throw.
                    items(results, key = { it.messageId }) { hit ->
                        Box(Modifier.fillMaxWidth().clickable(onClick = HistoryHitSelector(onOpenResult, hit)).padding(vertical = 8.dp).testTag("history_hit_${hit.messageId}")) {
                            HistoryHitSnippet(hit)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose, content = closeDialogButtonText) },
    )
}

/** Shares the sketch image as the studio does, from its exported file or its client copy. */
private fun shareSketch(context: Context, sketch: MessageSketch) = shareToWeChat(
    context,
    SketchHistoryRecord(title = sketch.title, resultFilePath = sketch.filePath, archiveFilePath = sketch.archivePath),
)

/**
 * Returns silently when the clipboard service is unavailable. The clip label is fixed and does not
 * depend on the copied text.
 */
private fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText("QuataDex", text))
}

/** Copies a picked image into cache/chat_picks so the chat can send it by path. */
private fun copyPickedImage(context: Context, uri: Uri): String? = runCatching {
    // The folder is created if it is missing. The mkdirs result is not checked because any failure
    // surfaces when the file is written.
    val dir = File(context.cacheDir, "chat_picks").apply { mkdirs() }
    // The nanoTime prefix keeps repeated picks apart. Only the part after the last '/' of the
    // uri's last segment is kept, and "image" is used when there is none. For example,
    // "media/1234" becomes "pick_<nanos>_1234".
    val target = File(dir, "pick_${System.nanoTime()}_${uri.lastPathSegment?.substringAfterLast('/') ?: "image"}")
    // A null input stream fails the !! check. That failure is caught by runCatching, like any I/O
    // error, so the function returns null.
    context.contentResolver.openInputStream(uri)!!.use { input -> target.outputStream().use { input.copyTo(it) } }
    // The absolute path of the copy becomes the attachment path passed to addPendingAttachments.
    target.absolutePath
}.getOrNull()
