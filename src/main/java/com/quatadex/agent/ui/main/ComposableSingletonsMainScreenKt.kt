/*
 * Keeps composable lambdas as object fields, so each is created once and reused instead of rebuilt
 * on every recomposition. All visible text comes from string resources, so it follows the app's
 * localization. The two backtick-named lambdas render MainScreenContent with a fixed Success state
 * holding the repository's renovation markdown demo, so that content appears without any loading
 * step.
 */
package com.quatadex.agent.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.quatadex.agent.R
import com.quatadex.agent.data.DefaultDataRepository

internal object ComposableSingletonsMainScreenKt {
    /**
     * The title colour and the bar's container colour both come from the current MaterialTheme.
     */
    val topBar: @Composable () -> Unit = @Composable {
        CenterAlignedTopAppBar(
            title = { Text(stringResource(R.string.app_name)) },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            ),
        )
    }

    /**
     * The receiver is ColumnScope, so this lambda can only be invoked inside a column layout.
     */
    val demoSubtitle: @Composable ColumnScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.t1_1_demo_subtitle),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    val appTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.app_name))
    }

    /**
     * Its content is identical to the next lambda's; both skip Loading and Error by constructing
     * Success directly.
     */
    val `lambda-1988385578`: @Composable () -> Unit = @Composable {
        MainScreenContent(
            state = MainScreenUiState.Success(
                markdown = DefaultDataRepository.DEFAULT_RENOVATION_MARKDOWN_DEMO,
            ),
        )
    }

    val `lambda-1787692827`: @Composable () -> Unit = @Composable {
        MainScreenContent(
            state = MainScreenUiState.Success(
                markdown = DefaultDataRepository.DEFAULT_RENOVATION_MARKDOWN_DEMO,
            ),
        )
    }
}
