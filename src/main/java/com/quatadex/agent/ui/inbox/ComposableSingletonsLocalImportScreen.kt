/*
 * Holds fixed composable lambdas for the local import screen: a semibold title, a back arrow icon,
 * two button labels and a large-batch title. All text comes from string resources, read when the
 * lambda composes. Three preview lambdas build the same sample state through
 * sampleLocalImportUiState and render it with LocalImportContent.
 */
package com.quatadex.agent.ui.inbox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.quatadex.agent.R

// Shared composable lambdas for the local import screen and its previews.
internal object ComposableSingletonsLocalImportScreen {
    /**
     * The explicit SemiBold weight takes precedence over the weight that titleMedium carries.
     */
    internal val title: @Composable () -> Unit = { Text(text = stringResource(R.string.local_import_title), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium) }
    /**
     * The resource description is what screen readers announce for the back arrow.
     */
    internal val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.local_import_back_desc)) }
    internal val largeBatchTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.local_import_large_batch_title)) }
    /**
     * The RowScope receiver matches the content slot type of Material3 buttons.
     */
    internal val confirmStartText: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.local_import_confirm_start)) }
    internal val cancelText: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.local_import_cancel)) }
    /**
     * The seven empty lambdas fill LocalImportContent's callback parameters in order, so
     * interactions in the preview do nothing.
     */
    internal val previewContent1: @Composable () -> Unit = {
        val state = sampleLocalImportUiState()
        LocalImportContent(state, {}, {}, {}, {}, {}, {}, {})
    }
    internal val previewContent2: @Composable () -> Unit = {
        val state = sampleLocalImportUiState()
        LocalImportContent(state, {}, {}, {}, {}, {}, {}, {})
    }
    internal val previewContent3: @Composable () -> Unit = {
        val state = sampleLocalImportUiState()
        LocalImportContent(state, {}, {}, {}, {}, {}, {}, {})
    }
}
