/*
 * Receives content shared into the app, lets the user choose or create a client, and files the
 * shared items into that client's inbox. On start, the Compose screen reads candidates from the
 * launching intent through ShareIngestionService while a loading flag disables the picker; if
 * reading fails, a toast is shown and the activity closes. Tapping a client, or creating one
 * through ChatService, passes the candidates to submitForClient, which stores them in a coroutine,
 * reports the inserted and duplicate counts, and finishes on success. The search text, dialog
 * visibility, errors and the submitting flag are remembered Compose state.
 */
package com.quatadex.agent.inbox.share

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatadex.agent.chat.ChatService
import com.quatadex.agent.core.settings.AppSettings
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.ui.drawer.CreateClientDialogContent
import com.quatadex.agent.ui.theme.QuataDexTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class ShareReceiverActivity : ComponentActivity() {
    /**
     * Koin resolves these lazily, so nothing is looked up until the composition first uses them.
     */
    private val shareIngestionService: ShareIngestionService by inject()
    private val clientDao: ClientDao by inject()
    private val chatService: ChatService by inject()
    private val settingsRepository: SettingsRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val settings by settingsRepository.settings.collectAsStateWithLifecycle(
                initialValue = AppSettings(),
            )
            val scope = rememberCoroutineScope()
            // Stays empty until extraction succeeds; submitForClient ignores taps while it is
            // empty.
            var candidates by remember { mutableStateOf<List<ShareCandidate>>(emptyList()) }
            var isLoadingShare by remember { mutableStateOf(true) }
            var isSubmitting by remember { mutableStateOf(false) }
            var searchQuery by remember { mutableStateOf("") }
            var showCreateDialog by remember { mutableStateOf(false) }
            var dialogError by remember { mutableStateOf<String?>(null) }
            // Starts empty and refreshes whenever the DAO flow emits, so a newly created client
            // appears without a manual reload.
            val clients by clientDao.observeAll().collectAsStateWithLifecycle(initialValue = emptyList())

            // Keyed on the activity's intent, so extraction runs once for that intent instead of
            // on every recomposition.
            LaunchedEffect(intent) {
                // 读取分享内容期间标记为加载中，页面据此禁用操作。
                isLoadingShare = true
                try {
                    candidates = shareIngestionService.extractFromIntent(intent)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Toast.makeText(
                        this@ShareReceiverActivity,
                        error.message ?: "无法读取分享，请重新选择文件",
                        Toast.LENGTH_LONG,
                    ).show()
                    finish()
                }
                isLoadingShare = false
            }

            QuataDexTheme(darkTheme = false, dynamicColor = false, fontSizeMultiplier = settings.fontSizeTier.multiplier) {
                ShareClientPickerContent(
                    items = candidates.map { it.displayName },
                    clients = clients,
                    searchQuery = searchQuery,
                    isSubmitting = isLoadingShare || isSubmitting,
                    onSearchChange = { searchQuery = it },
                    onClientClick = { client ->
                        submitForClient(scope, candidates, isSubmitting, client) { isSubmitting = it }
                    },
                    onCreateClient = {
                        dialogError = null
                        showCreateDialog = true
                    },
                    onCancel = { finish() },
                )
                if (showCreateDialog) {
                    // 复用客户抽屉中的新建客户弹窗。
                    CreateClientDialogContent(
                        errorMessage = dialogError,
                        onDismiss = { showCreateDialog = false },
                        onConfirm = { name, community, phone ->
                            val normalizedName = name.trim()
                            if (normalizedName.isEmpty()) {
                                // A blank name keeps the dialog open with a message, and no client
                                // is created.
                                dialogError = "请输入客户称呼或姓名"
                            } else {
                                // Hidden before the call, so the same dialog cannot be confirmed
                                // again while the client is being created.
                                showCreateDialog = false
                                scope.launch {
                                    // Only the created entity is used; the second element of
                                    // createClient's result is discarded.
                                    val (newClient, _) = try {
                                        chatService.createClient(
                                            normalizedName,
                                            community.trim(),
                                            phone.trim(),
                                        )
                                    } catch (error: CancellationException) {
                                        throw error
                                    } catch (error: Exception) {
                                        // Reopen the dialog with the error so the share is kept.
                                        dialogError = error.message ?: "新建客户失败，请重试"
                                        showCreateDialog = true
                                        return@launch
                                    }
                                    // The new client goes through the same guarded submission path
                                    // as a client picked from the list.
                                    submitForClient(scope, candidates, isSubmitting, newClient) { isSubmitting = it }
                                }
                            }
                        },
                    )
                }
            }
        }
    }

    /**
     * Stores the candidates for one client and reports the result; the caller passes its current
     * submitting state and a setter, because the state lives in the composition.
     */
    private fun submitForClient(
        scope: CoroutineScope,
        candidates: List<ShareCandidate>,
        isSubmitting: Boolean,
        entity: ClientEntity,
        setSubmitting: (Boolean) -> Unit,
    ) {
        // With no candidates, for example while the share is still loading, the tap does nothing
        // and shows no feedback.
        if (isSubmitting || candidates.isEmpty()) return
        // Set before launching, so the picker locks before the write starts.
        setSubmitting(true)
        scope.launch {
            // runCatching also catches cancellation, so onFailure rethrows it instead of treating
            // it as a write error.
            runCatching {
                shareIngestionService.ingestCandidates(entity.id, candidates)
            }.onSuccess { outcome ->
                val msg = when {
                    // With 0 inserted and 3 duplicates, the message says the material already
                    // exists; with 2 inserted and 1 duplicate, the next branch reports both; with
                    // no duplicates, only the inserted count is shown.
                    outcome.duplicateCount > 0 && outcome.insertedCount == 0 ->
                        "该资料已存在于【${entity.name}】收件箱（跳过 ${outcome.duplicateCount} 条重复）"
                    outcome.duplicateCount > 0 ->
                        "已存入【${entity.name}】收件箱：新增 ${outcome.insertedCount} 条，跳过重复 ${outcome.duplicateCount} 条"
                    else -> "已存入【${entity.name}】收件箱（${outcome.insertedCount} 条待整理）"
                }
                Toast.makeText(this@ShareReceiverActivity, msg, Toast.LENGTH_LONG).show()
                // Submitting is not reset here, because the activity is closing.
                finish()
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // On failure the picker unlocks and the candidates stay in place, so the user can
                // retry with any client.
                setSubmitting(false)
                Toast.makeText(
                    this@ShareReceiverActivity,
                    error.message ?: "写入收件箱失败，请重试",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
}
