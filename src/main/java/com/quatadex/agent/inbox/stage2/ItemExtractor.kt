/*
 * Turns one received inbox item into plain extracted text and stores the result through
 * Stage2Persistence. extractItem first checks the stage, any cached text and media readiness, then
 * dispatches by message type. Text is used as is, voice is transcribed, and images are sliced and
 * sent to a vision model in batches. Files are read as plain text, converted from Excel to TSV,
 * or, for PDFs, combined from a text layer plus rendered pages for vision. Each model call is
 * preceded by a BudgetGuard check and followed by recording usage, and any non-cancellation
 * failure becomes a Stage2ErrorPolicy plan that sets the stored status, retry time and possible
 * pause.
 */
package com.quatadex.agent.inbox.stage2

import com.quatadex.agent.chat.PromptRepository
import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.log.Logger
import com.quatadex.agent.core.settings.AppSettings
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.doc.ImageSlicer
import com.quatadex.agent.doc.PdfPageRenderer
import com.quatadex.agent.doc.PdfTextExtractor
import com.quatadex.agent.doc.XlsxReader
import com.quatadex.agent.inbox.BudgetGuard
import com.quatadex.agent.llm.LlmClient
import com.quatadex.agent.llm.LlmConfigProvider
import com.quatadex.agent.llm.TokenEstimator
import com.quatadex.agent.llm.dto.ChatMessage
import com.quatadex.agent.llm.dto.ChatRequest
import com.quatadex.agent.llm.dto.MessageContentPart
import com.quatadex.agent.llm.dto.RequestPriority
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Stage-2a 单条收件箱条目的内容提取器。
 *
 * 负责 text/image/file/voice 等消息类型的理解动作，产出 extractedText 并落库。
 *
 * - 图片先经 [ImageSlicer] 切片，再按至多 4 张/批次调用视觉模型。
 * - `text` 条目不调用 LLM；PDF 经 [PdfTextExtractor] 提取文字层。
 * - PDF 纯文本页直接合并；需要视觉兜底的页面渲染后送入视觉模型。
 */
class ItemExtractor(
    private val persistence: Stage2Persistence,
    private val llmClient: LlmClient,
    private val llmConfigProvider: LlmConfigProvider,
    private val promptRepository: PromptRepository,
    private val settingsRepository: SettingsRepository,
    private val budgetGuard: BudgetGuard,
    private val imageSlicer: ImageSlicer,
    private val pdfTextExtractor: PdfTextExtractor,
    private val pdfPageRenderer: PdfPageRenderer,
    private val xlsxReader: XlsxReader = XlsxReader,
    private val clock: Clock = SystemWallClock,
    private val logger: Logger? = null,
    private val baseBackoffMs: Long = Stage2ErrorPolicy.DEFAULT_BASE_BACKOFF_MS,
) {

    /**
     * 对单条 [item] 执行 Stage-2a 提取。
     *
     * @return 提取结果；成功时文本与 extract_status 已落库，失败时按错误策略写入进度。
     */
    suspend fun extractItem(item: InboxItemEntity): ItemExtractionOutcome {
        // Only items still at stage received and carrying a client id are processed; anything else
        // is reported as waiting and nothing is written.
        if (item.stage != "received" || item.clientId == null) {
            return ItemExtractionOutcome.SkippedWaitingMedia
        }

        // Text already marked done is reused without any model call; the item is still moved to
        // extracted with its attempts kept and its retry time and error class cleared, and this
        // happens before the media check.
        val cached = item.extractedText?.trim()
        if (item.extractStatus == "done" && !cached.isNullOrEmpty()) {
            persistence.updateStage2Progress(
                id = item.id,
                extractStatus = "done",
                extractedText = cached,
                stage = "extracted",
                attempts = item.attempts,
                nextAttemptAt = 0L,
                lastErrorClass = null,
            )
            // fromCache tells the caller that no budget was spent on this item.
            return ItemExtractionOutcome.Extracted(cached, fromCache = true)
        }

        // Pending media returns before any state change, so no attempt is consumed while the
        // download is outstanding.
        if (item.mediaStatus == "pending") {
            return ItemExtractionOutcome.SkippedWaitingMedia
        }

        // The time is taken before extraction, so a failure plan computes its retry delay from
        // when this attempt started.
        val now = clock.nowMillis()
        val settings = settingsRepository.getCurrentSettings()

        try {
            val extractedText = extractByMessageType(item, settings)
            val normalized = extractedText.trim()
            // Whitespace-only output is treated as a content failure and goes through the same
            // retry policy as a thrown error.
            if (normalized.isEmpty()) {
                throw AppError.Content("条目未提取出有效文本：id=${item.id}, type=${item.msgType}")
            }
            // On success the stored attempt count is written back unchanged; only a failure plan
            // changes it.
            persistence.updateStage2Progress(
                id = item.id,
                extractStatus = "done",
                extractedText = normalized,
                stage = "extracted",
                attempts = item.attempts,
                nextAttemptAt = 0L,
                lastErrorClass = null,
            )
            return ItemExtractionOutcome.Extracted(normalized, fromCache = false)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            return handleFailure(item, t, now)
        }
    }

    /**
     * Maps the item's message type to one extraction branch; each branch either returns text or
     * throws, and extractItem still rejects a blank result.
     */
    private suspend fun extractByMessageType(
        item: InboxItemEntity,
        settings: com.quatadex.agent.core.settings.AppSettings,
    ): String = when (item.msgType) {
        "text" -> {
            val raw = item.rawText?.trim()
            if (raw.isNullOrEmpty()) {
                throw AppError.Content("文本条目内容为空 (id=${item.id})")
            }
            raw
        }
        "image" -> extractImage(item, settings)
        "file" -> extractFile(item, settings)
        "voice" -> extractVoice(item, settings)
        else -> {
            // 其他媒体类占位条目若已带纯文本摘要，可直接作为 extracted_text。
            val raw = item.rawText?.trim()
            // The fallback applies only when the item has no media at all (status none) and
            // non-blank raw text, which is then prefixed with its message type in brackets.
            if (!raw.isNullOrEmpty() && item.mediaStatus == "none") {
                "[${item.msgType}消息] $raw"
            } else {
                throw AppError.Content("暂不支持后台解析的消息类型：${item.msgType}")
            }
        }
    }

    /**
     * A real caption from the wechat_ilink source is used as the voice content with no
     * transcription; captions equal to one of VOICE_PLACEHOLDER_TEXTS do not count.
     */
    private suspend fun extractVoice(
        item: InboxItemEntity,
        settings: com.quatadex.agent.core.settings.AppSettings,
    ): String {
        val captionText = item.rawText?.trim().orEmpty()
        if (
            item.source == "wechat_ilink" &&
            captionText.isNotEmpty() &&
            captionText !in VOICE_PLACEHOLDER_TEXTS
        ) {
            return "[语音内容] $captionText"
        }

        // Otherwise the audio file must exist locally, and a relay base URL is required unless the
        // demo model is in use.
        val audioFile = requireReadyLocalFile(item, "语音")
        val llmConfig = llmConfigProvider.getConfig()
        if (!llmConfig.useDemoModel && llmConfig.baseUrl.isBlank()) {
            throw AppError.Auth("未配置中转站地址，无法转写收件箱语音")
        }

        // The token budget is checked before transcribing, and usage is recorded only after a
        // non-empty transcript comes back.
        budgetGuard.requireTokens(settings)

        val mimeType = guessAudioMime(audioFile.name)
        val transcript = llmClient.transcribe(audioFile, mimeType).trim()
        if (transcript.isEmpty()) {
            throw AppError.Content("语音转写结果为空：${audioFile.name}")
        }

        // The estimate is the transcript's token estimate plus a fixed 120; for example, a
        // transcript estimated at 80 tokens records 200.
        val estimatedTokens = TokenEstimator.estimateText(transcript).toLong() + 120L
        budgetGuard.recordTokenUsage(estimatedTokens)

        // For android_share items a non-empty caption comes first, followed by the transcript
        // line; for other sources only the transcript line is returned.
        return listOfNotNull(
            captionText.takeIf { item.source == "android_share" && it.isNotEmpty() },
            "[语音转写] $transcript",
        ).joinToString("\n")
    }

    private suspend fun extractImage(
        item: InboxItemEntity,
        settings: com.quatadex.agent.core.settings.AppSettings,
    ): String {
        val imageFile = requireReadyLocalFile(item, "图片")
        // The file and model configuration are checked before slicing, so a missing file or model
        // fails without any image work.
        val (modelId, _) = requireConfiguredModelForVision(settings)
        val slices = imageSlicer.sliceFile(imageFile)
        if (slices.isEmpty()) {
            throw AppError.Content("图片切片为空：${imageFile.name}")
        }

        val systemPrompt = loadOcrPrompt()
        // The bare image placeholder caption is ignored, so only user-written text is passed to
        // the model and into the result as a note.
        val userExplanation = item.rawText?.trim()?.takeIf { it.isNotEmpty() && it != "[图片]" }
        val images = slices.mapIndexed { index, slice ->
            VisionInputImage(
                label = "切片 ${index + 1}/${slices.size}",
                mimeType = slice.mimeType,
                base64 = slice.base64,
            )
        }

        // The header tells the model how many slices there are and that they are top-to-bottom
        // with possible overlap, which the line-overlap merge later relies on.
        val headerInstruction = buildString {
            append("请识别以下聊天或资料截图（共 ${slices.size} 张按从上到下顺序拼接的切片，相邻切片可能有少量重叠）。")
            if (userExplanation != null) {
                append(" 附带说明：$userExplanation")
            }
        }

        val ocrText = runVisionOcrBatches(
            slices = images,
            systemPrompt = systemPrompt,
            headerInstruction = headerInstruction,
            modelId = modelId,
            settings = settings,
        )

        // The user note, if any, precedes the OCR text; with no note and empty OCR output the
        // result is empty and extractItem turns it into a content error.
        return buildString {
            if (userExplanation != null) {
                append("附言：$userExplanation").append('\n')
            }
            append(ocrText)
        }.trim()
    }

    /**
     * 附件分支：按 item.mediaPath 读本地文件。
     * - txt/md/csv/tsv/log/json：直接读 UTF-8，超长部分截断
     * - xlsx：复用 [XlsxReader] 转 TSV
     * - pdf：走 [extractPdf]——文字层优先，扫描页再渲染页面图给视觉模型
     * - 其它格式：抛 Content
     */
    private suspend fun extractFile(
        item: InboxItemEntity,
        settings: com.quatadex.agent.core.settings.AppSettings,
    ): String {
        val file = requireReadyLocalFile(item, "附件")
        // When the stored file has no extension, the raw text after its last dot is used instead,
        // so a caption of Report.PDF gives pdf; a caption with no dot gives an empty extension.
        val ext = file.extension.lowercase(Locale.ROOT).ifEmpty { inferExtensionFromText(item.rawText) }
        when (ext) {
            "pdf" -> return extractPdf(file, item.rawText, settings)
            "xlsx" -> {
                val tsv = xlsxReader.parseFile(file).toTsv()
                if (tsv.isBlank()) {
                    throw AppError.Content("Excel 文件不包含可解析工作表：${file.name}")
                }
                val title = item.rawText?.trim()?.takeIf { it.isNotEmpty() } ?: file.name
                return "# Excel 表格：$title\n\n$tsv"
            }
            "md", "txt", "log", "csv", "json", "tsv" -> {
                val text = file.readText(Charsets.UTF_8).trim()
                if (text.isEmpty()) {
                    throw AppError.Content("文本附件为空：${file.name}")
                }
                val title = item.rawText?.trim()?.takeIf { it.isNotEmpty() } ?: file.name
                // Plain text over 48,000 characters keeps only its first 48,000 and appends a note
                // with the full length; for example, a 60,000-character file is cut to 48,000 plus
                // a note saying 60000.
                val capped = if (text.length > MAX_PLAIN_FILE_CHARS) {
                    text.take(MAX_PLAIN_FILE_CHARS) +
                        "\n\n[已截断，原文共 ${text.length} 字符]"
                } else {
                    text
                }
                return "# 文本附件：$title\n\n$capped"
            }
        }
        // Reached for any extension not matched above, including an empty one.
        throw AppError.Content("暂不支持的文件格式 '.$ext'：${file.name}")
    }

    /**
     * PDF 分支：
     * - 文字层由 [PdfTextExtractor] 提取；
     * - 需要视觉兜底的页面才渲染成图片交给视觉模型；
     * - 渲染页 + 视觉识别结果按页号合并进 extracted_text。
     */
    private suspend fun extractPdf(
        file: java.io.File,
        rawTextHint: String?,
        settings: com.quatadex.agent.core.settings.AppSettings,
    ): String {
        // Text extraction is limited to pdfMaxTextPages, and the result lists the page numbers
        // whose text layer needs a vision fallback.
        val textResult = pdfTextExtractor.extract(file, settings.pdfMaxTextPages)

        val visionPages = textResult.visionFallbackPageNumbers
        // pageNo -> 视觉识别结果文本
        val visionByPage = mutableMapOf<Int, String>()
        // Vision is skipped when no page needs it or pdfMaxVisionPages is zero or less; the
        // renderer receives the same cap.
        if (visionPages.isNotEmpty() && settings.pdfMaxVisionPages > 0) {
            val rendered = pdfPageRenderer.renderPages(file, visionPages, settings.pdfMaxVisionPages)
            if (rendered.isNotEmpty()) {
                // The model is resolved only after at least one page is rendered, so text-only
                // PDFs need no vision configuration.
                val (modelId, _) = requireConfiguredModelForVision(settings)
                val systemPrompt = loadOcrPrompt()
                // 渲染页也按至多 4 张/批次切
                rendered.chunked(MAX_IMAGES_PER_REQUEST).forEach { pageBatch ->
                    budgetGuard.requireVisionAndTokens(pageBatch.size, settings)
                    val images = pageBatch.map { page ->
                        VisionInputImage(
                            label = "PDF 第 ${page.pageNumber} 页",
                            mimeType = page.mimeType,
                            base64 = page.base64,
                        )
                    }
                    val pageNos = pageBatch.joinToString(", ") { "第${it.pageNumber}页" }
                    val header = "以下是 PDF 扫描件页面（$pageNos），请按页整理文字与图纸/报价内容："
                    // Each batch is one request, checked against the vision and token budget just
                    // before it; six rendered pages give a batch of the first four and a batch of
                    // the last two.
                    val ocrText = callVisionOcrSingleBatch(
                        slices = images,
                        systemPrompt = systemPrompt,
                        headerInstruction = header,
                        modelId = modelId,
                    )
                    // 单页一批时把结果归到该页；多页批次整段归到首页（后续合并按页号展示）
                    val firstPage = pageBatch.first().pageNumber
                    // For a batch of pages 3, 5, 7 and 9, the whole answer is stored under page 3
                    // with a header naming all four, and pages 5, 7 and 9 then show only their own
                    // text layer if it has any.
                    visionByPage[firstPage] = if (pageBatch.size == 1) {
                        ocrText
                    } else {
                        "[$pageNos 视觉识别结果]\n$ocrText"
                    }
                }
            }
        }

        // The caption names the document when present, otherwise the file name does.
        val titleHint = rawTextHint?.trim()?.takeIf { it.isNotEmpty() } ?: file.name
        return buildString {
            append("# PDF 文档：").append(titleHint)
                .append("（共 ").append(textResult.totalPages).append(" 页，")
                .append("文本处理 ").append(textResult.processedTextPages).append(" 页）")
                .append('\n')
            // Pages follow the order of textResult.pages; a vision result replaces that page's
            // text layer, a page with neither is left out, and a vision result keyed to a page
            // number absent from that list is not printed.
            textResult.pages.forEach { page ->
                val vision = visionByPage[page.pageNumber]
                if (!vision.isNullOrBlank()) {
                    append('\n').append("--- 第 ").append(page.pageNumber).append(" 页（视觉识别） ---").append('\n')
                    append(vision.trim()).append('\n')
                } else if (page.text.isNotBlank()) {
                    append('\n').append("--- 第 ").append(page.pageNumber).append(" 页 ---").append('\n')
                    append(page.text.trim()).append('\n')
                }
            }
            // When the text extractor stopped at the page limit, a closing note gives the total
            // page count and the configured limit.
            if (textResult.truncatedByPageLimit) {
                append('\n')
                    .append("[提示：PDF 共 ").append(textResult.totalPages)
                    .append(" 页，超出配置上限 ").append(settings.pdfMaxTextPages)
                    .append(" 页的部分已省略]")
                    .append('\n')
            }
        }.trim().let { combined ->
            if (textResult.pages.any { it.text.isNotBlank() } || visionByPage.values.any { it.isNotBlank() }) {
                // The document is accepted only if some page has text or some vision result is
                // non-blank; the header line alone does not count.
                combined
            } else {
                throw AppError.Content("PDF 未提取出可用文字或扫描件内容：${file.name}")
            }
        }
    }

    /**
     * Splits slices into requests of at most MAX_IMAGES_PER_REQUEST, checks the budget before each
     * request, and merges the answers with boundary-line deduplication.
     */
    private suspend fun runVisionOcrBatches(
        slices: List<VisionInputImage>,
        systemPrompt: String,
        headerInstruction: String,
        modelId: String,
        settings: com.quatadex.agent.core.settings.AppSettings,
    ): String {
        val batches = slices.chunked(MAX_IMAGES_PER_REQUEST)
        val merged = mutableListOf<String>()
        for ((batchIndex, batch) in batches.withIndex()) {
            budgetGuard.requireVisionAndTokens(batch.size, settings)
            // The batch suffix is added only when there is more than one batch; the total is a
            // ceiling division, so 9 slices give (9 + 3) / 4 = 3 batches of 4, 4 and 1.
            val header = if (slices.size <= MAX_IMAGES_PER_REQUEST) {
                headerInstruction
            } else {
                headerInstruction + "（第 ${batchIndex + 1} 批，共 ${(slices.size + MAX_IMAGES_PER_REQUEST - 1) / MAX_IMAGES_PER_REQUEST} 批）"
            }
            merged.add(
                callVisionOcrSingleBatch(
                    slices = batch,
                    systemPrompt = systemPrompt,
                    headerInstruction = header,
                    modelId = modelId,
                ),
            )
        }
        return mergeMultiSliceOcrTexts(merged)
    }

    private suspend fun callVisionOcrSingleBatch(
        slices: List<VisionInputImage>,
        systemPrompt: String,
        headerInstruction: String,
        modelId: String,
    ): String {
        // Each image is sent at high detail, together with the header text, in a single user
        // message after the system prompt, at temperature 0 and background priority.
        val parts = slices.map { slice ->
            MessageContentPart.ImageBase64(
                base64 = slice.base64,
                mimeType = slice.mimeType,
                detail = "high",
            )
        }
        val request = ChatRequest(
            model = modelId,
            messages = listOf(
                ChatMessage.system(systemPrompt),
                ChatMessage.user(headerInstruction, parts),
            ),
            temperature = 0.0,
            priority = RequestPriority.BACKGROUND,
        )
        val result = llmClient.complete(request)
        // Reported tokens are used when their sum is positive; otherwise the estimate is the
        // answer text plus 600 per image, so 3 images with an answer estimated at 200 tokens
        // record 2,000.
        val totalTokens = (result.promptTokens + result.completionTokens).takeIf { it > 0 }
        val estimatedTokens = totalTokens?.toLong()
            ?: (TokenEstimator.estimateText(result.content).toLong() + slices.size * FALLBACK_VISION_TOKENS_PER_IMAGE)
        // Usage is recorded only after the call returns, so a request that throws records nothing
        // here.
        budgetGuard.recordVisionUsage(slices.size, estimatedTokens)
        return result.content.trim()
    }

    /**
     * The demo model takes precedence and is the only case returning true. An enabled route in the
     * active profile with a model id and a non-blank channel key yields an empty model id.
     * Otherwise the main model setting, or else the default chat model, is used, and a blank base
     * URL or model id raises an Auth error.
     */
    private suspend fun requireConfiguredModelForVision(
        settings: com.quatadex.agent.core.settings.AppSettings,
    ): Pair<String, Boolean> {
        val llmConfig = llmConfigProvider.getConfig()
        if (llmConfig.useDemoModel) {
            return "demo-model" to true
        }
        val profile = llmConfig.routing.activeProfile()
        val hasRouteKey = profile.routes.any { route ->
            route.enabled &&
                route.modelId.isNotBlank() &&
                llmConfig.resolveChannelApiKey(route.channelId).isNotBlank()
        }
        if (hasRouteKey) {
            return "" to false
        }
        val modelId = settings.mainModelId.trim().ifEmpty { llmConfig.defaultChatModel.trim() }
        if (llmConfig.baseUrl.isBlank() || modelId.isBlank()) {
            throw AppError.Auth("未配置中转站地址或识别模型，无法执行后台视觉识别")
        }
        return modelId to false
    }

    private fun requireReadyLocalFile(item: InboxItemEntity, label: String): File {
        // Failed and expired media are rejected before the path is read; pending never reaches
        // here because extractItem returns earlier for it.
        if (item.mediaStatus == "failed" || item.mediaStatus == "expired") {
            throw AppError.Content("${label}媒体状态异常（${item.mediaStatus}），跳过解析")
        }
        val path = item.mediaPath?.trim().orEmpty()
        if (path.isEmpty()) {
            throw AppError.Content("${label}文件路径缺失 (id=${item.id})")
        }
        val file = File(path)
        // A missing path, a directory or a zero-byte file are all reported as the same content
        // error.
        if (!file.exists() || !file.isFile || file.length() <= 0L) {
            throw AppError.Content("${label}文件不存在或为 0 字节：${file.name}")
        }
        return file
    }

    /**
     * Any failure loading the prompt file falls back to the built-in prompt, so extraction
     * continues without it.
     */
    private suspend fun loadOcrPrompt(): String = runCatching {
        promptRepository.loadPrompt(OCR_PROMPT_FILE)
    }.getOrElse {
        DEFAULT_OCR_PROMPT
    }

    private suspend fun handleFailure(
        item: InboxItemEntity,
        throwable: Throwable,
        nowMillis: Long,
    ): ItemExtractionOutcome.DeferredOrFailed {
        // The error class drives the whole plan: next stage, status, attempt count, retry time and
        // whether to stop the worker or pause processing.
        val errorClass = Stage2ErrorPolicy.classify(throwable)
        // The policy is given the budget's next midnight; a failure here happened while extracting.
        val plan = Stage2ErrorPolicy.decideForItem(
            item = item,
            errorClass = errorClass,
            nowMillis = nowMillis,
            nextDayMidnightMillis = budgetGuard.nextMidnightMillis(nowMillis),
            whileExtracting = true,
            baseBackoffMs = baseBackoffMs,
        )
        // Pausing is written to settings before the item's progress, and both happen before the
        // outcome is returned.
        if (plan.pauseInboxProcessing) {
            settingsRepository.setInboxProcessingPaused(true)
        }
        // The item's previous extracted text is written back rather than cleared.
        persistence.updateStage2Progress(
            id = item.id,
            extractStatus = plan.nextExtractStatus,
            extractedText = item.extractedText,
            stage = plan.nextStage,
            attempts = plan.nextAttempts,
            nextAttemptAt = plan.nextAttemptAtMillis,
            lastErrorClass = plan.lastErrorClass,
        )
        logger?.w(
            TAG,
            "Stage2a item=${item.id} error=${plan.errorClass}: ${throwable.message}",
        )
        // A throwable without a message is reported with its error class name instead.
        return ItemExtractionOutcome.DeferredOrFailed(
            errorClass = plan.errorClass,
            shouldStopWorker = plan.stopCurrentWorkerRun,
            pausedProcessing = plan.pauseInboxProcessing,
            message = throwable.message ?: plan.errorClass.name,
        )
    }

    private data class VisionInputImage(
        val label: String,
        val mimeType: String,
        val base64: String,
    )

    companion object {
        private const val TAG = "ItemExtractor"

        /** 每请求图片数至多 4 张（含 PDF 扫描页渲染页）。 */
        const val MAX_IMAGES_PER_REQUEST = 4

        /** 文本附件的单条正文上限，超出部分截断。 */
        private const val MAX_PLAIN_FILE_CHARS = 48_000

        /**
         * File name passed to PromptRepository.loadPrompt for the OCR system prompt.
         */
        const val OCR_PROMPT_FILE = "ocr_chat_screenshot_v1.md"

        /** 提示词文件加载失败时使用的 OCR 系统提示词。 */
        private const val DEFAULT_OCR_PROMPT = "请准确提取图片中的全部聊天对话、报价表格与文字内容，自然衔接并去重。"

        /** 模型未返回 token 用量时，每张图片按此估算。 */
        private const val FALLBACK_VISION_TOKENS_PER_IMAGE = 600

        /**
         * Captions exactly equal to one of these are treated as having no spoken content for
         * wechat_ilink voice items.
         */
        private val VOICE_PLACEHOLDER_TEXTS = setOf(
            "[语音]",
            "[语音消息]",
            "语音消息",
        )

        /**
         * 多切片 OCR 文本合并：丢弃空段与 "[无有效文字]" 段，
         * 按行拼接并去掉相邻段边界处重复的行。
         */
        internal fun mergeMultiSliceOcrTexts(chunks: List<String>): String {
            // Blank answers and the no-valid-text marker are dropped before merging, so a batch
            // that found nothing adds no lines.
            val trimmed = chunks.map { it.trim() }.filter { it.isNotEmpty() && it != "[无有效文字]" }
            if (trimmed.isEmpty()) return ""
            // A single remaining chunk is returned as trimmed, keeping its blank lines; only
            // multi-chunk merges drop them.
            if (trimmed.size == 1) return trimmed.first()

            val merged = mutableListOf<String>()
            for (part in trimmed) {
                // Lines lose trailing whitespace and blank lines are removed before overlap
                // matching.
                val lines = part.lines()
                    .map { it.trimEnd() }
                    .filter { it.isNotBlank() }
                if (lines.isEmpty()) continue
                if (merged.isEmpty()) {
                    merged.addAll(lines)
                    continue
                }
                // For merged lines ending in a, b, c and a next chunk starting with b, c, d, the
                // overlap is 2, so only d is appended.
                val overlap = findBoundaryOverlap(merged, lines)
                merged.addAll(lines.drop(overlap))
            }
            return merged.joinToString("\n")
        }

        /**
         * 返回 [merged] 末尾与 [next] 开头逐行（忽略首尾空白）相同的最长行数，最多检查 5 行。
         */
        private fun findBoundaryOverlap(merged: List<String>, next: List<String>): Int {
            // Counts are tried from the largest down, so the longest match wins; a tail of x, y
            // against a head of y, z matches only at count 1.
            for (count in minOf(5, merged.size, next.size) downTo 1) {
                val mergedTail = merged.subList(merged.size - count, merged.size).map { it.trim() }
                val nextHead = next.subList(0, count).map { it.trim() }
                if (mergedTail == nextHead) return count
            }
            return 0
        }

        /**
         * A file name with no dot or an unlisted extension falls back to audio/mp4.
         */
        private fun guessAudioMime(fileName: String): String =
            when (fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
                "amr" -> "audio/amr"
                "m4a", "mp4" -> "audio/mp4"
                "mp3" -> "audio/mpeg"
                "oga", "ogg" -> "audio/ogg"
                "wav" -> "audio/wav"
                "silk" -> "audio/silk"
                else -> "audio/mp4"
            }

        /**
         * A missing raw text or one without a dot yields an empty extension.
         */
        private fun inferExtensionFromText(rawText: String?): String =
            rawText?.trim()?.substringAfterLast('.', "")?.lowercase(Locale.ROOT) ?: ""
    }
}
