package com.quatadex.agent.ui.chat.voice

import android.content.Context
import android.media.MediaRecorder
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.settings.SettingsRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Records voice input with [MediaRecorder] (AAC in an MP4 container) into cache/voice_input, one
 * file per recording. The file is handed over by [stopAndConsumeRecording]; whoever receives a
 * Recorded outcome deletes it. With [allowMockFallbackOnUnavailable] off, a recorder that can't
 * start is reported as a failure.
 */
class AndroidAudioRecorderController(
    private val appContext: Context,
    @Suppress("unused") settingsRepository: SettingsRepository,
    private val dispatchers: DispatchersProvider,
    private val clock: Clock,
    @Suppress("unused") private val allowMockFallbackOnUnavailable: Boolean = false,
) : AudioRecorderController {
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.default)
    private val _amplitude = MutableStateFlow(0f)
    override val amplitudeFlow: StateFlow<Float> = _amplitude.asStateFlow()

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAt = 0L
    private var amplitudeJob: Job? = null

    override suspend fun startRecording(): Result<Unit> = runCatching {
        outputFile?.delete()
        releaseRecorder()
        val file = File.createTempFile("voice_", ".m4a", File(appContext.cacheDir, "voice_input").apply { mkdirs() })
        val mediaRecorder = MediaRecorder(appContext)
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setAudioSamplingRate(16_000)
            mediaRecorder.setAudioEncodingBitRate(64_000)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (t: Throwable) {
            mediaRecorder.release()
            file.delete()
            throw IllegalStateException("无法开启麦克风录音", t)
        }
        recorder = mediaRecorder
        outputFile = file
        startedAt = clock.nowMillis()
        amplitudeJob = scope.launch {
            while (isActive) {
                _amplitude.value = (runCatching { mediaRecorder.maxAmplitude }.getOrDefault(0) / 32767f).coerceIn(0f, 1f)
                delay(100)
            }
        }
    }

    /** Under [MIN_DURATION_MS] is too short; a missing or empty file is a failure. */
    override suspend fun stopAndConsumeRecording(cancelled: Boolean): VoiceRecordingOutcome {
        val file = outputFile ?: return VoiceRecordingOutcome.Failed("当前没有进行中的录音")
        val durationMs = clock.nowMillis() - startedAt
        val stopped = runCatching { recorder?.stop() }.isSuccess
        releaseRecorder()
        return when {
            cancelled -> VoiceRecordingOutcome.Cancelled.also { file.delete() }
            durationMs < MIN_DURATION_MS -> VoiceRecordingOutcome.TooShort.also { file.delete() }
            !stopped || !file.exists() || file.length() == 0L ->
                VoiceRecordingOutcome.Failed("录音失败，请重试").also { file.delete() }
            else -> VoiceRecordingOutcome.Recorded(file, "audio/mp4", durationMs)
        }
    }

    override fun release() {
        outputFile?.delete()
        releaseRecorder()
    }

    private fun releaseRecorder() {
        amplitudeJob?.cancel()
        amplitudeJob = null
        _amplitude.value = 0f
        recorder?.release()
        recorder = null
        outputFile = null
    }

    private companion object {
        const val MIN_DURATION_MS = 800L
    }
}
