/*
 * Runs one renovation sketch job at a time and publishes its progress and past results as state
 * flows. A start call builds the prompt and cancels any earlier job. It then generates an image
 * from text, or edits up to two reference photos, through the LLM client. The PNG is written to
 * the exports folder, and to a client folder when a positive client id is given, and a history
 * record is appended. A generation counter makes sure that only the newest job's cancellation
 * resets the state to Idle. A child coroutine updates the elapsed seconds while the job runs.
 */
package com.quatadex.agent.sketch

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.core.storage.AtomicFileWriter
import com.quatadex.agent.core.storage.BackupPublication
import com.quatadex.agent.core.storage.DataPathResolver
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.doc.ImageUploadPreprocessor
import com.quatadex.agent.llm.ImageEditInput
import com.quatadex.agent.llm.LlmClient
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SketchStudioService(
    private val appScope: CoroutineScope,
    private val llmClient: LlmClient,
    private val dataPaths: DataPaths,
    private val settingsRepository: SettingsRepository,
    private val historyStore: SketchHistoryStore,
    private val atomicWriter: AtomicFileWriter = AtomicFileWriter(),
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val clock: Clock = SystemWallClock
) {
    /**
     * Starts as Idle and moves through Running, then Completed or Failed; nothing but this class
     * writes it.
     */
    private val _state = MutableStateFlow<SketchJobState>(SketchJobState.Idle)
    val state: StateFlow<SketchJobState> = _state.asStateFlow()

    /**
     * Replaced as a whole with the list that the store returns, never changed in place.
     */
    private val _history = MutableStateFlow<List<SketchHistoryRecord>>(emptyList())
    val history: StateFlow<List<SketchHistoryRecord>> = _history.asStateFlow()

    /**
     * The last launched job; a new start or a cancel call cancels it.
     */
    private var activeJob: Job? = null

    /**
     * Raised under the service's lock on each start; each job keeps its own value as a token, so a
     * superseded job cannot reset the state of the job that replaced it.
     */
    private var generation = 0L

    init {
        // Loads saved history off the main thread; until this finishes, the history flow is empty.
        appScope.launch(dispatchers.io) {
            _history.value = historyStore.loadAll()
        }
    }

    fun startGeneration(
        userPrompt: String,
        selectedAreas: Set<String>,
        selectedStyle: String?,
        referenceImagePaths: List<String>,
        clientId: Long?,
        clientName: String?
    ) {
        // At most two existing reference photos are used; any reference switches to edit mode
        val refFiles = referenceImagePaths.mapNotNull { path ->
            val file = File(path)
            // Missing paths and directories are dropped before take(2), so with three paths where
            // the first is missing, the second and third are used.
            file.takeIf { it.isFile }
        }.take(2)
        val isEdit = refFiles.isNotEmpty()
        val prompt = RenovationPromptBuilder.buildPrompt(userPrompt, selectedAreas, selectedStyle, isEdit)
        // A blank prompt fails at once and leaves any running job untouched.
        if (prompt.isBlank()) {
            _state.value = SketchJobState.Failed("请先选择改造部位或输入改造描述")
            return
        }
        
        activeJob?.cancel()
        // Here `this` is the service, the same lock used in the cancellation handler.
        val token = synchronized(this) { ++generation }
        activeJob = appScope.launch(dispatchers.io) {
            val startedAt = clock.nowMillis()
            var currentPhase = if (isEdit) "正在处理现场照片…" else "正在提交绘图任务…"
            _state.value = SketchJobState.Running(currentPhase, 0, isEdit)
            
            // Refreshes the elapsed seconds of the running state once per second
            val timerJob = launch {
                while (isActive) {
                    delay(1000)
                    // With startedAt at 1000 ms and now at 3500 ms, this gives 2; coerceAtLeast
                    // keeps a clock that steps back from going negative.
                    val elapsed = ((clock.nowMillis() - startedAt) / 1000L).toInt().coerceAtLeast(0)
                    val current = _state.value
                    if (current is SketchJobState.Running) {
                        // compareAndSet means that a phase update from the LLM callback made
                        // between the read and the write is not overwritten with a stale value.
                        _state.compareAndSet(current, current.copy(currentPhase, elapsed))
                    }
                }
            }
            
            try {
                val routing = settingsRepository.getCurrentSettings().relayRouting
                // Blank settings fall back to these defaults.
                val size = routing.imageGenSize.ifBlank { "1024x1024" }
                val complexity = routing.imageGenComplexity.ifBlank { "medium" }
                
                val resultBytes = if (!isEdit) {
                    llmClient.generateImage(prompt, size, complexity) { phase ->
                        currentPhase = phase
                        _state.value = SketchJobState.Running(phase, ((clock.nowMillis() - startedAt) / 1000L).toInt().coerceAtLeast(0), false)
                    }
                } else {
                    val imageInputs = refFiles.mapNotNull { file ->
                        ImageUploadPreprocessor.runCatching {
                            // If preprocessing throws, the raw bytes are sent with the original
                            // name as image/jpeg; if reading fails too, that photo is skipped.
                            ImageUploadPreprocessor.preprocessFile(file, 1536, 1800_000)
                        }.getOrNull()?.let { prepared ->
                            ImageEditInput(
                                prepared.bytes,
                                "${file.nameWithoutExtension.ifBlank { "photo" }}.jpg",
                                prepared.mimeType
                            )
                        } ?: runCatching {
                            ImageEditInput(
                                file.readBytes(),
                                file.name,
                                "image/jpeg"
                            )
                        }.getOrNull()
                    }
                    // Fails only when every reference photo could not be read.
                    if (imageInputs.isEmpty()) {
                        throw IllegalStateException("无法读取所选现场照片，请重新拍摄或选择")
                    }
                    llmClient.editImage(prompt, imageInputs, size, complexity) { phase ->
                        currentPhase = phase
                        _state.value = SketchJobState.Running(phase, ((clock.nowMillis() - startedAt) / 1000L).toInt().coerceAtLeast(0), true)
                    }
                }
                
                // The directory setup, both writes, the history append and the Completed state all
                // run inside this commit block.
                BackupPublication.commit {
                    dataPaths.ensureDirectories()
                    val nowMs = clock.nowMillis()
                    val titleStr = RenovationPromptBuilder.buildTitle(userPrompt, selectedAreas, selectedStyle, isEdit)
                    val dateStr = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(nowMs))
                    // A non-blank client name is preferred over the built title; the timestamp
                    // keeps names apart down to the second.
                    val shortName = sanitizeFileSegment(clientName.takeUnless { it.isNullOrBlank() } ?: titleStr)
                    val fileName = "${shortName.ifBlank { "装修意向" }}_效果图_$dateStr.png"
                    
                    val exportFile = File(dataPaths.exportsDir, fileName)
                    atomicWriter.writeBytes(exportFile, resultBytes)
                    
                    var clientFile: File? = null
                    // Null, zero and negative ids write no archive copy.
                    if (clientId != null && clientId > 0) {
                        val clientFolder = File(File(dataPaths.workspaceDir, "01_客户档案"), clientId.toString())
                        clientFile = File(clientFolder, "参考图/$fileName")
                        atomicWriter.writeBytes(clientFile, resultBytes)
                    }
                    
                    // Only the first reference is persisted; if persisting throws, the record
                    // keeps the original path.
                    val persistentRef = refFiles.firstOrNull()?.let { ref ->
                        runCatching {
                            DataPathResolver.persistMediaFile(dataPaths, ref, "sketch_refs").absolutePath
                        }.getOrNull() ?: ref.absolutePath
                    }
                    
                    val record = SketchHistoryRecord(
                        id = UUID.randomUUID().toString(),
                        title = titleStr,
                        userPrompt = userPrompt.trim(),
                        builtPrompt = prompt,
                        resultFilePath = exportFile.absolutePath,
                        archiveFilePath = clientFile?.absolutePath,
                        sourceImagePath = persistentRef,
                        clientId = clientId,
                        clientName = clientName,
                        isEditMode = isEdit,
                        createdAtMillis = nowMs
                    )
                    _history.value = historyStore.append(record)
                    _state.value = SketchJobState.Completed(record)
                }
            } catch (e: CancellationException) {
                // Written with an explicit qualifier because a plain `this` inside launch is the
                // coroutine scope, not the service.
                synchronized(this@SketchStudioService) {
                    if (generation == token) _state.value = SketchJobState.Idle
                }
                // Rethrown so that the cancellation keeps reaching the coroutine machinery.
                throw e
            } catch (t: Throwable) {
                // Any other error becomes Failed, with its message or a fixed fallback text.
                _state.value = SketchJobState.Failed(t.message ?: "生成效果图失败，请稍后重试")
            } finally {
                // Stops the timer on every outcome, so no tick can write Running after the job
                // ends.
                timerJob.cancel()
            }
        }
    }

    /**
     * Sets Idle right away, whatever the generation token; the cancelled job's handler then also
     * sees a matching token and writes Idle again.
     */
    fun cancelGeneration() {
        activeJob?.cancel()
        activeJob = null
        _state.value = SketchJobState.Idle
    }

    /**
     * Has no effect unless the state is Failed.
     */
    fun clearFailure() {
        if (_state.value is SketchJobState.Failed) {
            _state.value = SketchJobState.Idle
        }
    }

    /**
     * Replaces each run of path separators, wildcard characters, quotes, whitespace or dots with
     * one underscore, trims underscores from the ends and keeps at most 24 characters; for
     * example, "Old flat / kitchen.v2" becomes "Old_flat_kitchen_v2".
     */
    private fun sanitizeFileSegment(raw: String): String {
        return raw.trim()
            .replace(Regex("[/\\\\:*?\"<>|\\s.]+"), "_")
            .trim('_')
            .take(24)
    }
}
