/*
 * Renders a voice-input status bar and a collapsible list of web search sources.
 * VoiceRecordingStatusBar takes three state flags and picks its colors, leading indicator and
 * one-line label from them. While recording it shows AnimatedVoiceWaveform, whose bar heights grow
 * with the amplitude argument, and it formats the elapsed time with formatDurationClock.
 * WebSearchSourcesCard holds its own expanded flag and shows one chip per search item, and a chip
 * opens its link only when the link is http or https. Two previews draw the bar, in the recording
 * state and in the cancelling state at a larger font scale.
 */
package com.quatadex.agent.ui.chat.voice

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.quatadex.agent.tools.builtin.WebSearchToolDisplay
import com.quatadex.agent.ui.components.kit.InlineStatusRow
import com.quatadex.agent.ui.theme.QuataDexTheme

/**
 * These tags let UI tests find the bar and the sources card, and each one is applied to a single
 * composable below.
 */
const val TEST_TAG_VOICE_RECORDING_BAR = "voice_recording_bar"
const val TEST_TAG_WEB_SEARCH_SOURCES_CARD = "web_search_sources_card"

@Composable
fun VoiceRecordingStatusBar(
    isRecording: Boolean,
    isCancelling: Boolean,
    isTranscribing: Boolean,
    elapsedSeconds: Int,
    modifier: Modifier = Modifier,
    amplitude: Float = 0.45f
) {
    // Nothing is drawn unless recording or transcribing is set, so isCancelling by itself, with
    // both of the other flags false, also shows nothing.
    if (!isRecording && !isTranscribing) return

    // Cancelling takes precedence for colors, so a cancel gesture shows the error container even
    // while isRecording is still true.
    val containerColor = if (isCancelling) {
        MaterialTheme.colorScheme.errorContainer
    } else if (isRecording) {
        MaterialTheme.colorScheme.surfaceContainerHigh
    } else {
        MaterialTheme.colorScheme.surfaceContainerLow
    }
    val contentColor = if (isCancelling) {
        MaterialTheme.colorScheme.onErrorContainer
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    // Precedence here differs from the colors: transcribing beats cancelling, so with both set the
    // bar shows the transcribing text on error colors. In the plain recording case elapsedSeconds
    // = 12 gives the prefix 00:12.
    val statusText = when {
        isTranscribing -> "正在识别…"
        isCancelling -> "松开取消"
        else -> "${formatDurationClock(elapsedSeconds)}  松开转文字 · 上滑取消"
    }

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .testTag(TEST_TAG_VOICE_RECORDING_BAR),
        shape = RoundedCornerShape(24.dp),
        color = containerColor,
        contentColor = contentColor
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The indicator follows the same order as the label: a spinner while transcribing, a
            // close icon while cancelling, otherwise the waveform.
            when {
                isTranscribing -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                isCancelling -> Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "取消录音",
                    modifier = Modifier.size(18.dp),
                    tint = contentColor
                )
                else -> AnimatedVoiceWaveform(
                    barColor = contentColor,
                    amplitude = amplitude
                )
            }
            // weight(1f) gives the text only the width left after the indicator and spacing, so a
            // long label ellipsizes on one line and does not push the indicator out.
            Text(
                text = statusText,
                style = MaterialTheme.typography.bodyMedium,
                color = contentColor,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
fun AnimatedVoiceWaveform(
    barColor: Color,
    amplitude: Float,
    modifier: Modifier = Modifier
) {
    // One infinite transition drives three values with different durations (420, 360 and 490 ms)
    // that reverse at each end, so the bars drift out of step with each other.
    val transition = rememberInfiniteTransition(label = "voice_wave")
    val h1 by transition.animateFloat(
        initialValue = 0.25f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(420, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "wave_1"
    )
    val h2 by transition.animateFloat(
        initialValue = 0.85f, targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(360, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "wave_2"
    )
    val h3 by transition.animateFloat(
        initialValue = 0.35f, targetValue = 0.95f,
        animationSpec = infiniteRepeatable(tween(490, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "wave_3"
    )
    // Clamping amplitude to 0..1 maps the scale onto 0.55..1.0, so the bars never go flat. For
    // example, the default 0.45 gives 0.45 * 0.45 + 0.55 = 0.7525.
    val scale = amplitude.coerceIn(0f, 1f) * 0.45f + 0.55f
    // Each height is value * scale * 14 + 6 dp, which keeps it between 6 and 20 dp, inside the 22
    // dp row. The fourth bar reuses h2 at 85%. For example, h1 = 1 at scale 1 gives 20 dp.
    val heights = listOf(h1, h2, h3, h2 * 0.85f).map { (it * scale * 14f + 6f).dp }

    Row(
        modifier = modifier.height(22.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        heights.forEach { height ->
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(height)
                    .clip(RoundedCornerShape(2.dp))
                    .background(barColor)
            )
        }
    }
}

@Composable
fun WebSearchSourcesCard(
    display: WebSearchToolDisplay,
    modifier: Modifier = Modifier
) {
    // The expanded flag is kept with remember and is not hoisted, so it resets whenever the card
    // leaves composition.
    var expanded by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // The title counts every item. An empty list makes the row not expandable.
    InlineStatusRow(
        title = "参考了 ${display.items.size} 个网页",
        modifier = modifier.testTag(TEST_TAG_WEB_SEARCH_SOURCES_CARD),
        expandable = display.items.isNotEmpty(),
        expanded = expanded,
        onClick = { expanded = !expanded }
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // FlowRow wraps the chips onto new lines as needed. Each chip shows its title on one
            // ellipsized line, and only its url decides what a click does.
            display.items.forEach { item ->
                AssistChip(
                    onClick = {
                        // Only web links are opened; failures to launch a browser are ignored
                        if (item.url.startsWith("http://") || item.url.startsWith("https://")) {
                            runCatching {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.url)))
                            }
                        }
                    },
                    label = {
                        Text(
                            item.title,
                            style = MaterialTheme.typography.bodySmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    },
                    colors = AssistChipDefaults.assistChipColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                        labelColor = MaterialTheme.colorScheme.onSurface
                    ),
                    border = null
                )
            }
        }
    }
}

/**
 * Negative input is clamped to zero. Minutes are not capped and hours are not split out, so 3725
 * seconds gives 62:05, and 6000 seconds or more gives three minute digits.
 */
fun formatDurationClock(seconds: Int) =
    with(seconds.coerceAtLeast(0)) {
        val m = this / 60
        val s = this % 60
        "%02d:%02d".format(m, s)
    }

/**
 * Shows the recording state at 12 seconds with the default amplitude, which draws the waveform and
 * the clock label.
 */
@Preview(showBackground = true)
@Composable
fun VoiceAndWebSearchStandardPreview() {
    QuataDexTheme {
        VoiceRecordingStatusBar(
            isRecording = true,
            isCancelling = false,
            isTranscribing = false,
            elapsedSeconds = 12
        )
    }
}

/**
 * Shows the cancelling state at 1.3x font scale, which draws the error colors and the close icon
 * under enlarged text.
 */
@Preview(showBackground = true, fontScale = 1.3f)
@Composable
fun VoiceAndWebSearchLargeFontPreview() {
    QuataDexTheme {
        VoiceRecordingStatusBar(
            isRecording = true,
            isCancelling = true,
            isTranscribing = false,
            elapsedSeconds = 12
        )
    }
}
