package com.quatadex.agent.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quatadex.agent.tools.builtin.SketchResultDisplay

/**
 * A generated sketch in the chat: title, the image from its file (or archive copy), and the share
 * and zoom actions.
 */
@Composable
fun SketchResultCard(
    display: SketchResultDisplay,
    onShareToWechat: () -> Unit,
    onFullscreen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(display.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            SketchImage(display, Modifier.fillMaxWidth().aspectRatio(display.width.coerceAtLeast(1).toFloat() / display.height.coerceAtLeast(1)))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = onShareToWechat, content = buttonShareContent)
                TextButton(onClick = onFullscreen, content = textButtonZoomContent)
            }
        }
    }
}

/**
 * The sketch on a black page, zoomed (1x–4x) and panned by gestures, with close, restore and
 * share actions.
 */
@Composable
fun SketchFullscreenPreviewContent(
    display: SketchResultDisplay,
    onClose: () -> Unit,
    onShareToWechat: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scale = remember(display.filePath) { mutableFloatStateOf(1f) }
    val offset = remember(display.filePath) { mutableStateOf(Offset.Zero) }
    Box(modifier.fillMaxSize().background(Color.Black)) {
        SketchImage(
            display,
            Modifier
                .fillMaxSize()
                .pointerInput(display.filePath, SketchFullscreenGestureHandler(scale, offset))
                .graphicsLayer {
                    scaleX = scale.floatValue
                    scaleY = scale.floatValue
                    translationX = offset.value.x
                    translationY = offset.value.y
                },
        )
        IconButton(
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
            colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
            content = closeIconContent,
        )
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (scale.floatValue > 1f) {
                TextButton(
                    onClick = {
                        scale.floatValue = 1f
                        offset.value = Offset.Zero
                    },
                    content = textButtonRestoreContent,
                )
            }
            Button(onClick = onShareToWechat, content = buttonFullscreenShareContent)
        }
    }
}

@Composable
private fun SketchImage(display: SketchResultDisplay, modifier: Modifier) {
    val bitmap = remember(display.filePath, display.archivePath) {
        loadLocalSketchBitmap(display.filePath, display.archivePath)
    }
    if (bitmap != null) {
        Image(bitmap = bitmap, contentDescription = display.title, modifier = modifier, contentScale = ContentScale.Fit)
    } else {
        // A missing or unreadable file leaves a muted box with the file name.
        Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
            Text(display.fileName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

internal val previewSketchSample = SketchResultDisplay(
    title = "客厅意向图",
    prompt = "现代简约客厅，浅木地板，保留原有门窗",
    filePath = "/tmp/sketch_preview.png",
    fileName = "sketch_preview.png",
)
