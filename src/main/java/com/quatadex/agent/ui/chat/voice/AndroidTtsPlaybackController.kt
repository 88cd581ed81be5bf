/*
 * Reads a chat message aloud. speak strips the markdown, asks the LLM client for an audio file on
 * the IO dispatcher, then prepares and starts a MediaPlayer, publishing Loading, Playing and Idle
 * through playbackState. Each call to speak or stop increments a generation counter. Every later
 * step compares its own token with the counter before it touches the player or the state, so a
 * request that was overtaken deletes its file and returns quietly. The lock guards the current
 * player and its file, and the two are always released together.
 */
package com.quatadex.agent.ui.chat.voice

import android.media.AudioAttributes
import android.media.MediaPlayer

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.log.AppLogger
import com.quatadex.agent.llm.LlmClient

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class AndroidTtsPlaybackController(
    private val llmClient: LlmClient,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val logger: AppLogger? = null
) : TtsPlaybackController {

    private val lock = Any()
    /**
     * Each speak and each stop increments this; a request whose token no longer matches has been
     * replaced.
     */
    private val generationCounter = AtomicLong(0L)

    /**
     * Guarded by lock; currentAudioFile is the file this player reads, and it is deleted whenever
     * the player is released.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var currentAudioFile: File? = null

    private val _playbackState = MutableStateFlow<TtsPlaybackState>(TtsPlaybackState.Idle)
    override val playbackState: StateFlow<TtsPlaybackState> = _playbackState.asStateFlow()

    override suspend fun speak(messageId: Long, markdownText: String): Result<Unit> {
        val cleanText = stripMarkdownForSpeech(markdownText)
        if (cleanText.isBlank()) {
            return Result.failure(AppError.Content("该条消息暂无可朗读的文字内容"))
        }

        // For example, this call takes token 5; if stop runs during synthesis, the counter becomes
        // 6 and the check below discards the audio.
        val myToken = generationCounter.incrementAndGet()
        // Earlier playback is released before Loading is published, so only one message plays at a
        // time.
        releasePlayerLocked()
        
        _playbackState.value = TtsPlaybackState.Loading(messageId)

        var speechFile: File? = null
        return try {
            // 在 IO 线程合成语音文件
            val audioFile = withContext(dispatchers.io) {
                // Text past MAX_TTS_CHARS is dropped, so only the start of a long message is read.
                llmClient.speech(cleanText.take(MAX_TTS_CHARS))
            }
            speechFile = audioFile
            
            // 合成完成后再次校验版本，防止中途发生切换而旧播放器抢占 UI
            if (generationCounter.get() != myToken) {
                runCatching { audioFile.delete() }
                return Result.success(Unit)
            }

            // prepare() in startPlayback blocks, so it also runs on the IO dispatcher.
            withContext(dispatchers.io) {
                startPlayback(myToken, messageId, audioFile)
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            runCatching { speechFile?.delete() }
            if (generationCounter.get() == myToken) {
                _playbackState.value = TtsPlaybackState.Idle
            }
            throw e
        } catch (t: Throwable) {
            runCatching { speechFile?.delete() }
            // Only the current request resets the state, so a stale failure cannot overwrite a
            // newer Loading or Playing.
            if (generationCounter.get() == myToken) {
                _playbackState.value = TtsPlaybackState.Idle
            }
            logger?.w("TtsPlayback", "朗读合成或播放失败", t)
            Result.failure(t)
        }
    }

    override fun stop() {
        // Any speak still synthesizing or preparing sees the new value and discards its result.
        generationCounter.incrementAndGet()
        releasePlayerLocked()
        _playbackState.value = TtsPlaybackState.Idle
    }

    /**
     * Preparing happens outside the lock, and the token is checked again under it, so a player
     * prepared after stop or after a newer speak is released instead of installed.
     */
    private fun startPlayback(token: Long, messageId: Long, audioFile: File) {
        val player = MediaPlayer()
        try {
            player.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                setDataSource(audioFile.absolutePath)
                prepare()
            }

            synchronized(lock) {
                if (generationCounter.get() != token) {
                    runCatching { player.release() }
                    runCatching { audioFile.delete() }
                    return
                }
                mediaPlayer = player
                currentAudioFile = audioFile

                // The completion and error listeners both go through releaseIfSamePlayer, so a
                // late callback cannot release a newer player.
                player.setOnCompletionListener {
                    if (generationCounter.get() == token) {
                        _playbackState.value = TtsPlaybackState.Idle
                    }
                    releaseIfSamePlayer(player)
                }

                player.setOnErrorListener { _, what, extra ->
                    logger?.w("TtsPlayback", "MediaPlayer error what=$what extra=$extra")
                    if (generationCounter.get() == token) {
                        _playbackState.value = TtsPlaybackState.Idle
                    }
                    releaseIfSamePlayer(player)
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }

                player.start()
                _playbackState.value = TtsPlaybackState.Playing(messageId)
            }
        } catch (t: Throwable) {
            runCatching { player.release() }
            runCatching { audioFile.delete() }
            throw t
        }
    }

    /**
     * The identity check makes a callback from a replaced player do nothing.
     */
    private fun releaseIfSamePlayer(target: MediaPlayer) {
        synchronized(lock) {
            if (mediaPlayer === target) {
                mediaPlayer = null
                runCatching { target.release() }
                runCatching { currentAudioFile?.delete() }
                currentAudioFile = null
            }
        }
    }

    /**
     * Stop, reset and release are wrapped separately, so a failure in one still lets the others
     * and the file deletion run.
     */
    private fun releasePlayerLocked() {
        synchronized(lock) {
            val target = mediaPlayer
            mediaPlayer = null
            target?.let { playerInstance ->
                runCatching { if (playerInstance.isPlaying) playerInstance.stop() }
                runCatching { playerInstance.reset() }
                runCatching { playerInstance.release() }
            }
            runCatching { currentAudioFile?.delete() }
            currentAudioFile = null
        }
    }

    companion object {
        private const val MAX_TTS_CHARS = 3000
    }
}
